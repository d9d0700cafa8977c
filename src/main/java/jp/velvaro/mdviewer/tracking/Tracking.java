/*
 * Sends screen-view hits to Google Analytics through one shared instance; initialize must run
 * first, or getInstance returns null. The constructor creates a tracker with exception reporting
 * and a 120-second local dispatch period only when the tracking ID is non-empty. Without a
 * tracker, both tracking methods return without sending. trackScreenResource formats a string
 * resource and passes it to trackScreen, which sends a hit only when the name differs from the one
 * last set.
 */
package jp.velvaro.mdviewer.tracking;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Tracking {
    private Context context;
    private Tracker tracker;

    public static Tracking getInstance() {
        return instance;
    }

    private static Tracking instance;

    public static void initialize(Context context) {
        instance = new Tracking(context);
    }

    public Tracking(Context context) {
        this.context = context;
        if (!TextUtils.isEmpty("UA-44721425-2")) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker("UA-44721425-2");
            tracker.enableExceptionReporting(true);
            analytics.setLocalDispatchPeriod(120);
        }
    }

    public void trackScreenResource(@StringRes int resId, Object... args) {
        if (tracker == null) {
            return;
        }
        trackScreen(context.getString(resId, args));
    }

    public void trackScreen(String screenName) {
        if (tracker == null) {
            return;
        }
        if (screenName == null) {
            return;
        }
        // Skip sending when the screen name has not changed
        String name = tracker.get("&cd");
        // Example: two trackScreen calls with the same name send one hit, because the first call
        // stored that name as the tracker's screen name.
        if (TextUtils.equals(name, screenName)) {
            return;
        }
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
