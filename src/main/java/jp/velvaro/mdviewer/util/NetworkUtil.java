/*
 * Reports the connection as Wifi, Mobile or NoConnection by scanning every network the
 * connectivity service lists.
 */
package jp.velvaro.mdviewer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();

        String result = "NoConnection";

        // A later connected network overwrites an earlier match, so with both Wi-Fi and mobile
        // connected the result depends on list order.
        for (NetworkInfo i : info) {
            if (i.getTypeName().equalsIgnoreCase("WIFI"))
                if (i.isConnected())
                    result = "Wifi";
            if (i.getTypeName().equalsIgnoreCase("MOBILE"))
                if (i.isConnected())
                    result = "Mobile";
        }
        return result;
    }
}
