/*
 * Runs the app's start-up sequence behind a splash delay, then hands over to other screens. Each
 * onResume builds a chain of jdeferred promises. The chain handles a push payload, checks the app
 * version and stops if an update is needed, queues the library screen and acts on an app-scheme
 * link, and may queue a login page. A wrapping context only collects the intents started along the
 * way. Once the static splash promise resolves, they are launched together and the activity
 * finishes. The sequence field orders these chains and delayed startActivityForResult calls one
 * after another.
 */
package jp.velvaro.mdviewer.main;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Browser;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdad.MDADManager;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdviewer.BuildConfig;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.library.LibraryActivity;
import jp.velvaro.mdviewer.update.NeedUpdateActivity;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class MainActivity extends Activity {

    /**
     * Static, so the two-second delay is set up only once per process; later resumes and new
     * instances reuse the already resolved promise.
     */
    private static DeferredObject<Void, Exception, Void> splashDone;

    /**
     * Tail of the current chain; each new chain is appended here, so it starts only after the
     * previous one has settled.
     */
    private Promise<Void, Exception, Void> sequence = AppSequence.RESOLVED;
    private FirebaseAnalyticsManager analytics;

    /**
     * Maps both success and failure of the given promise to the shared resolved promise, so a
     * rejected earlier chain does not stop the next one from running.
     */
    private Promise<Void, Exception, Void> waitForSequence(Promise<? extends Object, Exception, Void> promise) {
        return promise.then(new DonePipe() {
            @Override
            public Promise pipeDone(Object result) {
                return AppSequence.RESOLVED;
            }
        }, new FailPipe<Exception, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeFail(Exception result) {
                return AppSequence.RESOLVED;
            }
        });
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a library screen already in the task and removes the
     * screens above it instead of adding another copy.
     */
    private Intent createLibraryIntent() {
        return new Intent(getApplicationContext(), LibraryActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Builds a browser intent for the fixed login URL and appends BuildConfig.LOGIN_QUERY as extra
     * parameters when it is set. Each call also records a login-access analytics event. The
     * EXTRA_APPLICATION_ID value lets the browser reuse one window for these requests.
     */
    private Intent createLoginIntent() {
        String loginQuery = BuildConfig.LOGIN_QUERY;
        String url = "https://viewer.example/r/vlogin?viewer_webview=android&viewer_version=1.18.2";

        if (loginQuery != null) {
            url += "&" + loginQuery;
        }

         this.analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_LoginAccess);

        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName() + ".sequence");
    }

    /**
     * Holds each launch for a result until the current sequence and the splash promise have
     * settled, whatever their outcome, then starts it through the superclass. The new tail is
     * stored in sequence, so a later onResume chain waits for this launch too.
     */
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        sequence = waitForSequence(sequence).then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                return waitForSequence(splashDone);
            }
        }).always(new AlwaysCallback<Void, Exception>() {
            @Override
            public void onAlways(Promise.State state, Void resolved, Exception rejected) {
                MainActivity.super.startActivityForResult(intent, requestCode);
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the terms of use screen
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else {
                AppConfig.getInstance(this).setAgreedTermsOfUse(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back presses are swallowed; this activity ends only through the finish calls in the sequence
     * and in onActivityResult.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.analytics = new FirebaseAnalyticsManager(this);
    }

    protected void onResume() {
        super.onResume();
        if (splashDone == null) {
            splashDone = new DeferredObject<>();
            // The Handler is made on the main thread here, so the splash promise resolves on that
            // thread two seconds later.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    splashDone.resolve(null);
                }
            }, 2000L);
        }
        final List<Intent> intents = new ArrayList<>();
        // Collects the intents started during the sequence so they can be launched together at the end
        Context context = new ContextWrapper(this) {
            @Override
            public void startActivity(Intent intent) {
                intents.add(intent);
            }
        };
        final Context parent = this;
        final AppSequence appSequence = new AppSequence(context);
        appSequence.setReadyPromise(splashDone);

        sequence = waitForSequence(sequence).then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // A push payload is a URI string. An app-scheme URI replaces the intent data so
                // the scheme step below handles it. Any other URI that some activity can open is
                // queued and the chain is rejected, which skips to the final wait. A URI nothing
                // can open is ignored.
                String action = getIntent().getStringExtra("com.tapjoy.PUSH_PAYLOAD");
                if (action == null) {
                    return AppSequence.RESOLVED;
                }

                Uri data = Uri.parse(action);

                if (AppScheme.isAppScheme(parent, data)) {
                    getIntent().setData(data);
                    return AppSequence.RESOLVED;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, data);
                int flags = PackageManager.MATCH_DEFAULT_ONLY;

                if (getPackageManager().queryIntentActivities(intent, flags).size() > 0) {
                    context.startActivity(intent);
                    return AppSequence.REJECTED;
                }

                return AppSequence.RESOLVED;
            }
        }).then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // The version check's outcome goes through ignoreFailure; the need-update test in
                // the next step decides whether the sequence goes on.
                return appSequence.checkVersion().ignoreFailure().promise();
            }
        }).then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // The update screen is already started by the need-update event; every later step
                // is skipped.
                if (MDCMSProfile.getInstance(parent).isNeedUpdate()) {
                    return AppSequence.REJECTED;
                }

                return AppSequence.RESOLVED;
            }
        }).then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // The library screen is queued before anything this pass queues later, such as the
                // login page, so those end up above it when launched.
                context.startActivity(createLibraryIntent());

                Uri data = getIntent().getData();
                AppScheme scheme = AppScheme.parse(parent, data);

                // The flag is cleared on every pass and set again only when the intent data parses
                // to no scheme.
                AppConfig.getInstance(parent).setNoSchemeLaunched(false);

                if (scheme == null) {
                    AppConfig.getInstance(parent).setNoSchemeLaunched(true);
                    return AppSequence.RESOLVED;
                }

                // A login callback whose result is not "1" shows an error dialog, and the chain
                // continues with the dialog's promise instead of running the login action.
                if (scheme.getAction() == AppScheme.Action.LOGIN && !"1".equals(scheme.getResult())) {
                    return new AppDialog(parent)
                            .setTitleRes(R.string.sequence_check_login_form)
                            .setContentRes(R.string.error)
                            .setNegativeText(android.R.string.ok)
                            .resolveOnPositive();
                }

                // PLACEMENT shows an ad placement directly; the other actions go through
                // AppSequence, most of them running the login-form check with the link's assertion
                // id first.
                switch (scheme.getAction()) {
                    case LOGIN:
                        appSequence.checkLoginForm(scheme.getAssertionId());
                        break;
                    case GUEST:
                        appSequence.logout();
                        break;
                    case DOWNLOAD:
                        appSequence.checkLoginForm(scheme.getAssertionId()).downloadByScheme(scheme.getPermitId(), scheme.getServiceId());
                        break;
                    case SAMPLE:
                        appSequence.openPermit(scheme.getPermitId(), scheme.getServiceId());
                        break;
                    case ADD:
                        appSequence.checkLoginForm(scheme.getAssertionId()).openPermitByIds(scheme.getPermitId(), scheme.getServiceId());
                        break;
                    case TICKET:
                        appSequence.checkLoginForm(scheme.getAssertionId()).transferTicket(scheme.getTicketId(), scheme.getServiceId());
                        break;
                    case PLACEMENT:
                        MDADManager.getInstance(parent).showPlacement(scheme.getName());
                        break;
                }
                
                // After the scheme action the chain waits for recoverFailure and then rejects on
                // purpose, so the login-prompt step is skipped and the fail branch below takes
                // over.
                return appSequence.recoverFailure().promise().then(new DonePipe<Void, Void, Exception, Void>() {
                    @Override
                    public Promise<Void, Exception, Void> pipeDone(Void result) {
                        return AppSequence.REJECTED;
                    }
                });
            }
        }).then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // The login page is queued only when no user is logged in and isNeedShowLoggedOut
                // is false.
                if (!MDCMSProfile.getInstance(parent).isLoggedIn() && !AppConfig.getInstance(parent).isNeedShowLoggedOut()) {
                    context.startActivity(createLoginIntent());
                }

                return splashDone;
            }
        }, new FailPipe<Exception, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeFail(Exception error) {
                return splashDone;
            }
        }).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                // startActivities launches all queued intents as one stack with the last on top.
                // This activity then finishes whether or not anything was queued.
                if (intents.size() > 0) {
                    startActivities(intents.toArray(new Intent[intents.size()]));
                }
                MainActivity.this.finish();
            }
        });
    }

}
