/*
 * Listens on the app bus and the MDCMSProfile event bus and turns those events into app actions.
 * These are opening a selected book through AppSequence, applying a login to the database,
 * Crashlytics and the ad manager, launching NeedUpdateActivity, syncing the shelf on swipe
 * refresh, and tidying book files and bundles. register stores the context that the handlers use
 * and unregister clears it, so events must arrive between the two calls. The selection, open and
 * cancel handlers share bookOpening to drop repeated selections while an open is in progress.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import jp.velvaro.mdad.MDADManager;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.event.MDCMSProfileLoginEvent;
import jp.velvaro.mdcms.event.MDCMSProfileNeedUpdateEvent;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.app.FirebaseCrashlyticsManager;
import jp.velvaro.mdviewer.app.SwipeRefreshCompleteEvent;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.event.UserChangeEvent;
import jp.velvaro.mdviewer.library.BookDeleteEvent;
import jp.velvaro.mdviewer.library.BookOpenCancelEvent;
import jp.velvaro.mdviewer.library.BookOpenEvent;
import jp.velvaro.mdviewer.library.BookSelectEvent;
import jp.velvaro.mdviewer.library.SwipeRefreshEvent;
import jp.velvaro.mdviewer.update.NeedUpdateActivity;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class AppEventHandler {

    private Context context;

    /**
     * True while an open is in progress; it is cleared by an open event, a cancel event or the
     * 3000ms timer, whichever comes first.
     */
    boolean bookOpening = false;

    public void register(Context context) {
        this.context = context;
        AppBus.registerSubscriber(this);

        MDCMSProfile profile = MDCMSProfile.getInstance(context);
        profile.getEventBus().register(this);
    }

    public void unregister() {
        MDCMSProfile profile = MDCMSProfile.getInstance(context);
        profile.getEventBus().unregister(this);

        AppBus.unregisterSubscriber(this);
        context = null;
    }

    @Subscribe
    public void onBookOpenCanceled(BookOpenCancelEvent e) {
        bookOpening = false;
        FirebaseCrashlyticsManager.logMessage("onBookOpenCanceled bookId = " + e.bookId + " userBookId = " + e.userBookId);
    }

    @Subscribe
    public void onBookOpened(BookOpenEvent e) {
        FirebaseCrashlyticsManager.logMessage("onBookOpened bookId = " + e.bookId + " userBookId = " + e.userBookId);
        bookOpening = false;
    }

    @Subscribe
    public void onBookSelected(BookSelectEvent selectEvent) {
        FirebaseCrashlyticsManager.logMessage("onBookselected bookId = " + selectEvent.bookId + " userBookId = " + selectEvent.userBookId);
        // Selections that arrive while the guard is set are dropped, not queued.
        if (!bookOpening) {
            bookOpening = true;
            // Release the guard against repeated selection after 3000ms
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bookOpening = false;
                }
            }, 3000);
            new AppSequence(selectEvent.context)
                .openUserBook(selectEvent.userBookId, selectEvent.bookId)
                .recoverFailure();
        }
    }
        
    @Subscribe
    public void onLoggedIn(MDCMSProfileLoginEvent e) {
        // onLogin below takes the same event type, so every login runs both handlers. The
        // logged-out notice is flagged whenever the user in the event is not logged in.
        DB.switchUser(e.getUser().getUserId());
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(MDCMSProfile.getInstance(context).getAccount());

        AppConfig.getInstance(context)
            .setNeedShowLoggedOut(!e.getUser().isLoggedIn());
    }

    @Subscribe
    public void onLogin(MDCMSProfileLoginEvent e) {
        MDADManager.getInstance(context)
            .setUser(e.getUser().getUserKey());
    }

    @Subscribe
    public void onNeedUpdate(MDCMSProfileNeedUpdateEvent e) {
        if (e.needsUpdate()) {
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that may not be an
            // Activity.
            Intent intent = new Intent(context, NeedUpdateActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Subscribe
    public void onSwipeRefresh(SwipeRefreshEvent e) {
        // The completion event is posted after success and failure alike, so its listeners learn
        // that the refresh ended either way.
        new AppSequence(e.context)
            .setProgressEnabled(false)
            .syncShelf()
            .recoverFailure()
            .promise()
            .always(new AlwaysCallback<Void, Exception>() {
                @Override
                public void onAlways(Promise.State state, Void v, Exception e) {
                    AppBus.postEvent(new SwipeRefreshCompleteEvent());
                }
            });
    }

    @Subscribe
    public void onBookDeleted(BookDeleteEvent e) {
        AppFile.deleteBook(e.bookId);
    }

    @Subscribe
    public void onUserChanged(UserChangeEvent e) {
        // When asked, bundled books are unregistered first, before the copy below runs.
        if (e.clearBundle) {
            Bundle.unregisterBundleBooks(context);
        }
        new Handler();

        // The bundle copy runs on its own thread, so removeOrphanBooks on the next line does not
        // wait for it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle.copyBundleIfNeeded(context);
            }
        }).start();

        Bundle.removeOrphanBooks();
    }
}
