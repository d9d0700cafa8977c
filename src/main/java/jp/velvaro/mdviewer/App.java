/*
 * Sets up the app-wide services once, in onCreate, in a fixed order. The order is the static
 * context, cipher, profile storage, store client settings, files, image loader and event handler.
 * The database for the current user, tickets, tracking and ads come last.
 */
package jp.velvaro.mdviewer;

import android.app.Application;
import android.content.Context;

import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.MDCMSStoreConfig;
import jp.velvaro.mdviewer.data.DB;
import com.squareup.picasso.Picasso;

import jp.velvaro.mdad.MDADManager;
import jp.velvaro.mdviewer.main.AppCipher;
import jp.velvaro.mdviewer.main.AppEventHandler;
import jp.velvaro.mdviewer.main.AppFile;
import jp.velvaro.mdviewer.main.AppProfile;
import jp.velvaro.mdviewer.ticket.TicketCenter;
import jp.velvaro.mdviewer.tracking.Tracking;

public class App extends Application {
    private static Context appContext;
    /** The app's one handler of app-wide events. */
    private static AppEventHandler eventHandler;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getAppContext works in the steps below.
        appContext = this;
        AppCipher.initialize(this);
        MDCMSProfile.setStorage(new AppProfile(this));
        // Both addresses come from one base: base + "/api" and base + "/image".
        MDCMSClient.setConfig(new MDCMSStoreConfig(BuildConfig.MDCMS_URL + "/api", BuildConfig.MDCMS_URL + "/image",
                BuildConfig.MDCMS_APP_ID, BuildConfig.MDCMS_SECRET_KEY, BuildConfig.LOGIN_QUERY));
        AppFile.init(this);
        Picasso.with(this);
        // A handler left in the static field is unregistered first, so two handlers are never
        // registered together.
        if (eventHandler != null) {
            eventHandler.unregister();
        }
        eventHandler = new AppEventHandler();
        eventHandler.register(this);
        // The database is opened for the logged-in user's id.
        DB.init(this, MDCMSProfile.getInstance(this).getUserId());
        TicketCenter.init(this);
        Tracking.initialize(this);
        MDADManager.getInstance(this);
    }
}
