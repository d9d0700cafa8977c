/*
 * Shows a cancelable progress dialog while a book downloads and returns a promise for the outcome.
 * start() subscribes to the ContentsDownloader event bus, and onTaskUpdate moves the progress bar
 * and dismisses the dialog when this book's task completes or fails. onDismiss unsubscribes and
 * settles the promise: it resolves if the book's status is COMPLETE and rejects otherwise. A book
 * that is already complete resolves at once, without any dialog.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;

import jp.velvaro.mdviewer.R;
import jp.unizon.contentsdownloader.ContentDownloadTask;
import jp.unizon.contentsdownloader.ContentsDownloader;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class AppDownloadDialog implements DialogInterface.OnDismissListener {

    private Context context;
    private MaterialDialog dialog;
    private DeferredObject<Void, Exception, Void> deferred;
    private AppBook book;

    AppDownloadDialog(@NonNull Context context, @NonNull AppBook book) {
        this.context = context;
        this.book = book;
    }

    public Promise<Void, Exception, Void> start() {
        if (book.getStatus() == AppBook.Status.COMPLETE) {
            return new DeferredObject<Void, Exception, Void>().resolve(null);
        }
        deferred = new DeferredObject<>();
        // The progress maximum is 360, so a task progress of 0.5 shows as 180.
        dialog = new MaterialDialog.Builder(context)
            .content(R.string.sequence_downloading)
            .cancelable(true)
            .dismissListener(this)
            .progress(false, 360)
            .show();
        try {
            ContentsDownloader.getInstance()
                .getEventBus()
                .register(this);
        } catch (Exception e) {}
        // Feeds in the current task straight away, so the bar starts from progress already made; a
        // task that has already finished dismisses the dialog here.
        onTaskUpdate(book.getDownloadTask());
        return deferred;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            ContentsDownloader.getInstance()
                .getEventBus()
                .unregister(this);
        } catch (Exception e) {}
        // On Fail the deferred was rejected with the AppException before dismiss was called, so
        // this return keeps that error instead of a null rejection.
        if (!deferred.isPending()) {
            return;
        }
        if (book.getStatus() != AppBook.Status.COMPLETE) {
            deferred.reject(null);
            return;
        }
        deferred.resolve(null);
    }

    @Subscribe
    public void onTaskUpdate(ContentDownloadTask task) {
        // Only updates for this book's permit key count; tasks for other contents on the shared
        // bus are ignored.
        if (task != null &&
            task.getContentId() != null &&
            task.getContentId().equals(book.getPermitKey())) {
            switch (task.getStatus()) {
                case Fail:
                    deferred.reject(new AppException(context, task.getError()));
                    dialog.dismiss();
                    break;
                case Completed:
                    dialog.dismiss();
                    break;
            }
            dialog.setProgress((int)(360 * task.getProgress()));
        }
    }
}
