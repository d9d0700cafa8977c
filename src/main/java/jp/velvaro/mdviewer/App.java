package jp.velvaro.mdviewer;

import android.app.Application;
import android.content.Context;

import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.MDCMSStoreConfig;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.main.AppCipher;
import jp.velvaro.mdviewer.main.AppProfile;
import jp.velvaro.mdviewer.tracking.Tracking;

public class App extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        AppCipher.initialize(this);
        MDCMSProfile.setStorage(new AppProfile(this));
        MDCMSClient.setConfig(new MDCMSStoreConfig(BuildConfig.MDCMS_URL + "/api", BuildConfig.MDCMS_URL + "/image",
                BuildConfig.MDCMS_APP_ID, BuildConfig.MDCMS_SECRET_KEY, BuildConfig.LOGIN_QUERY));
        DB.init(this, MDCMSProfile.getInstance(this).getUserId());
        Tracking.initialize(this);
    }
}
