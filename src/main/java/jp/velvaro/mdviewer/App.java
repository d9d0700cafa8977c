package jp.velvaro.mdviewer;

import android.app.Application;
import android.content.Context;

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
        Tracking.initialize(this);
    }
}
