package jp.velvaro.mdviewer.main;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import jp.unizon.contentsdownloader.ContentDownloadTask;
import jp.unizon.contentsdownloader.ContentsDownloader;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.result.MDCMSDownloadResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.library.BookOpenCancelEvent;
import jp.velvaro.mdviewer.library.BookOpenEvent;
import jp.velvaro.mdviewer.ticket.TicketCenter;
import jp.velvaro.mdviewer.viewer.ViewerActivity;

/**
 * The steps the app runs for the store and for opening books, chained on one promise in call
 * order: a step that fails skips every later one. Screens are started through the given context.
 */
public class AppSequence {
    public static final Promise<Void, Exception, Void> RESOLVED = new DeferredObject<Void, Exception, Void>().resolve(null);
    /** Rejected with no error: later steps are skipped and nothing is shown. */
    public static final Promise<Void, Exception, Void> REJECTED = new DeferredObject<Void, Exception, Void>().reject(null);

    private final Context context;
    private final MDCMSClient client;
    private final FirebaseAnalyticsManager analytics;
    private Promise<Void, Exception, Void> promise = RESOLVED;
    private Promise<Void, Exception, Void> ready = RESOLVED;
    private boolean progressEnabled = true;

    public AppSequence(Context context) {
        this.context = context;
        this.client = MDCMSClient.getInstance(context);
        this.analytics = new FirebaseAnalyticsManager(context);
    }

    private interface Step {
        Promise<Void, Exception, Void> run() throws Exception;
    }

    private AppSequence then(final Step step) {
        promise = promise.then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                try {
                    return step.run();
                } catch (Exception e) {
                    return new DeferredObject<Void, Exception, Void>().reject(e);
                }
            }
        });
        return this;
    }

    /** The server call, with a progress dialog while it runs when progress is enabled. */
    private <T> Promise<T, Exception, Void> call(Promise<T, Exception, Void> request) {
        if (progressEnabled) {
            final MaterialDialog dialog = new MaterialDialog.Builder(context).title(R.string.in_progress).progress(true, 0).cancelable(false).show();
            request.always((state, resolved, rejected) -> dialog.dismiss());
        }
        return request;
    }

    private static <T> Promise<Void, Exception, Void> done(Promise<T, Exception, Void> request) {
        return request.then(new DonePipe<T, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(T result) {
                return RESOLVED;
            }
        });
    }

    /** Dialogs of this sequence wait until the given promise settles. */
    public AppSequence setReadyPromise(Promise<Void, Exception, Void> ready) {
        this.ready = ready;
        return this;
    }

    public AppSequence setProgressEnabled(boolean progressEnabled) {
        this.progressEnabled = progressEnabled;
        return this;
    }

    public Promise<Void, Exception, Void> promise() {
        return promise;
    }

    /** A failure of the steps so far is passed over. */
    public AppSequence ignoreFailure() {
        promise = promise.then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                return RESOLVED;
            }
        }, new FailPipe<Exception, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeFail(Exception result) {
                return RESOLVED;
            }
        });
        return this;
    }

    /** A failure with an error is shown in an error dialog; the sequence stays failed. */
    public AppSequence recoverFailure() {
        promise.fail(error -> {
            if (error != null) {
                ready.always((state, resolved, rejected) -> new AppDialog(context, error).show());
            }
        });
        return this;
    }

    public AppSequence checkVersion() {
        return then(() -> done(client.checkVersion("1.18.2")));
    }

    /** Logs in with the login page's assertion id; without one nothing is done. */
    public AppSequence checkLoginForm(final String assertionId) {
        return then(() -> {
            if (assertionId == null) {
                return RESOLVED;
            }
            analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_LoginExection);
            return done(call(client.login(assertionId)));
        });
    }

    /** Logs out, if logged in; from now on the login page is not offered at start. */
    public AppSequence logout() {
        return then(() -> done(client.logout()).then(null, new FailPipe<Exception, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeFail(Exception result) {
                return RESOLVED;
            }
        }).always((state, resolved, rejected) -> AppConfig.getInstance(context).setNeedShowLoggedOut(true)));
    }

    /** Downloads a sample, waits for its file and opens it. */
    public AppSequence openPermit(final String permitId, final String serviceId) {
        return then(() -> call(client.download(permitId, serviceId, MDCMSPermit.Type.Sample)).then(
                new DonePipe<MDCMSDownloadResult, Void, Exception, Void>() {
                    @Override
                    public Promise<Void, Exception, Void> pipeDone(MDCMSDownloadResult result) {
                        result.permit.permit_type = MDCMSPermit.Type.Sample;
                        final AppBook book = new AppBook(result.permit);
                        book.downloadResult = result;
                        startDownload(book, result.url);
                        AppConfig.getInstance(context).setLastDownloadSampleBookId(book.getPermitKey());
                        return open(book, null);
                    }
                }));
    }

    /** Downloads a bought book, records it and opens it once its file is whole. */
    public AppSequence downloadByScheme(final String permitId, final String serviceId) {
        return then(() -> call(client.download(permitId, serviceId, MDCMSPermit.Type.Product)).then(
                new DonePipe<MDCMSDownloadResult, Void, Exception, Void>() {
                    @Override
                    public Promise<Void, Exception, Void> pipeDone(MDCMSDownloadResult result) {
                        return open(record(result), null);
                    }
                }));
    }

    /** Adds a bought book by its ids: records it, downloads it and opens it. */
    public AppSequence openPermitByIds(final String permitId, final String serviceId) {
        return then(() -> done(call(client.getPermitDetail(permitId, serviceId))))
                .then(() -> call(client.redownload(permitId, serviceId)).then(
                        new DonePipe<MDCMSDownloadResult, Void, Exception, Void>() {
                            @Override
                            public Promise<Void, Exception, Void> pipeDone(MDCMSDownloadResult result) {
                                return open(record(result), null);
                            }
                        }));
    }

    /** Records a bought book and starts its download; the shelf shows the progress. */
    public AppSequence downloadBook(final AppBook book) {
        return then(() -> done(call(client.redownload(book.permit.permit_id, book.permit.service_id)).then(
                new DonePipe<MDCMSDownloadResult, Void, Exception, Void>() {
                    @Override
                    public Promise<Void, Exception, Void> pipeDone(MDCMSDownloadResult result) {
                        record(result);
                        return RESOLVED;
                    }
                })));
    }

    /** Moves a reading-time ticket to this device. */
    public AppSequence transferTicket(final String ticketId, final String serviceId) {
        return then(() -> done(TicketCenter.getInstance().consumeTicket(ticketId, serviceId)));
    }

    public AppSequence openUserBook(long userBookId, String bookId) {
        return openUserBookWith(userBookId, bookId, null);
    }

    /**
     * Opens a book of the library; one whose file is not there is downloaded first, with the
     * download dialog, and closing that dialog stops the download.
     */
    public AppSequence openUserBookWith(final long userBookId, final String permitKey, final android.os.Bundle extras) {
        return then(() -> {
            UserBook userBook = DB.getUserBook(permitKey);
            if (userBook == null) {
                userBook = UserBook.findById(userBookId);
            }
            if (userBook == null) {
                AppBus.postEvent(new BookOpenCancelEvent(permitKey, userBookId));
                return REJECTED;
            }
            final AppBook book = new AppBook(userBook);
            Promise<Void, Exception, Void> opened;
            if (book.getStatus() == AppBook.Status.COMPLETE) {
                analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_ViewerLaunch);
                context.startActivity(ViewerActivity.createIntent(context, book, extras));
                opened = RESOLVED;
            } else {
                opened = call(client.redownload(book.permit.permit_id, book.permit.service_id)).then(
                        new DonePipe<MDCMSDownloadResult, Void, Exception, Void>() {
                            @Override
                            public Promise<Void, Exception, Void> pipeDone(MDCMSDownloadResult result) {
                                final AppBook downloading = record(result);
                                return open(downloading, extras).fail(error -> {
                                    ContentDownloadTask task = downloading.getDownloadTask();
                                    if (error == null && task != null) {
                                        task.cancel();
                                    }
                                });
                            }
                        });
            }
            return opened.done(result -> AppBus.postEvent(new BookOpenEvent(permitKey, book.getUserBookId())))
                    .fail(error -> AppBus.postEvent(new BookOpenCancelEvent(permitKey, userBookId)));
        });
    }

    /** Adds each bought book of the download list to the library. */
    public AppSequence syncShelf() {
        return then(() -> done(call(client.downloadList()).then(result -> {
            for (MDCMSPermit permit : result.permit_list) {
                DB.addPermit(permit);
            }
        })));
    }

    /** Records the bought book with its content key and starts downloading its file. */
    private AppBook record(MDCMSDownloadResult result) {
        UserBook userBook = DB.addPermit(result.permit);
        AppBook book = new AppBook(result.permit);
        book.downloadResult = result;
        DB.addRight(book.decryptCryptKey(), "-1".equals(result.permit.download_limit) ? null : result.permit.retry_limit, userBook);
        book.userBook = userBook;
        startDownload(book, result.url);
        return book;
    }

    /** A bought book's file replaces the last sample read of it, which was saved at the same path. */
    private void startDownload(AppBook book, String url) {
        AppConfig config = AppConfig.getInstance(context);
        if (!book.isSample() && book.getPermitKey().equals(config.getLastDownloadSampleBookId())) {
            AppFile.getContentFile(book.getPermitKey()).delete();
            config.setLastDownloadSampleBookId(null);
        }
        if (book.getStatus() != AppBook.Status.COMPLETE) {
            analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_DownloadStartEvent);
            ContentsDownloader.getInstance().download(book.getPermitKey(), url, AppFile.getContentFile(book.getPermitKey()));
        }
    }

    /** Waits for the book's file in the download dialog, then opens the viewer. */
    private Promise<Void, Exception, Void> open(final AppBook book, final android.os.Bundle extras) {
        return new AppDownloadDialog(context, book).start().then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_ViewerLaunch);
                context.startActivity(ViewerActivity.createIntent(context, book, extras));
                return RESOLVED;
            }
        });
    }
}
