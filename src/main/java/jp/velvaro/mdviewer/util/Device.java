/*
 * Classifies the device as tablet or phone from the physical screen diagonal.
 */
package jp.velvaro.mdviewer.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Device {
    public static String getDeviceType(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixels over dots per inch give inches; e.g. 1080 by 1920 pixels at 420 dpi is about 2.57
        // by 4.57 inches, a diagonal near 5.24, so phone.
        float height = metrics.heightPixels / metrics.ydpi;
        float width = metrics.widthPixels / metrics.xdpi;

        double diagonalInches = Math.sqrt(height * height + width * width);
        if (diagonalInches >= 7) {
            return "tablet";
        } else {
            return "phone";
        }
    }
}
