/*
 * Shows one book's download state as a PieProgressDrawable background. setBookId picks an initial
 * level from the file system or the current download task, and while the view is attached it
 * listens on the downloader's event bus and redraws when an update for the same book id arrives.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.base.Objects;

import jp.velvaro.mdviewer.main.AppFile;
import jp.unizon.contentsdownloader.ContentDownloadTask;
import jp.unizon.contentsdownloader.ContentsDownloader;
import jp.unizon.contentsdownloader.DLStatus;

import org.greenrobot.eventbus.Subscribe;

public class ProgressView extends View {

    private String bookId;
    private PieProgressDrawable drawable;

    public ProgressView(Context context) {
        super(context);

        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribing only while attached pairs each register with the unregister in
        // onDetachedFromWindow.
        ContentsDownloader.getInstance().getEventBus().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ContentsDownloader.getInstance().getEventBus().unregister(this);
    }

    private void init(Context context) {
        drawable = new PieProgressDrawable();

        drawable.setLevel(PieProgressDrawable.MIN_LEVEL);
        // Converts a 3 dp outline into pixels for the current screen density.
        drawable.setBorderWidth(3f * context.getResources().getDisplayMetrics().density);

        setBackground(drawable);
    }

    void minimizeLevel() {
        drawable.setLevel(PieProgressDrawable.MIN_LEVEL);
    }

    void setBookId(String bookId) {
        this.bookId = bookId;

        // An absolute id or an existing book file counts as already downloaded, so the pie is
        // hidden entirely.
        if (AppFile.isAbsolute(bookId) || AppFile.getBookFile(bookId).exists()) {
            drawable.setLevel(PieProgressDrawable.MAX_LEVEL);
            return;
        }

        ContentDownloadTask task = ContentsDownloader.getInstance().getTask(bookId);

        if (task == null) {
            // No task means nothing is downloading: show only the empty outline.
            drawable.setLevel(PieProgressDrawable.MIN_LEVEL);
        }
        else {
            updateLevel(task);
        }
    }

    void updateLevel(ContentDownloadTask task) {
        DLStatus status = task.getStatus();

        if (status == DLStatus.Completed) {
            drawable.setLevel(PieProgressDrawable.MAX_LEVEL);
        }
        else if (status == DLStatus.Cancelled) {
            drawable.setLevel(PieProgressDrawable.MIN_LEVEL);
        }
        else {
            float progress = task.getProgress();

            // Maps the progress fraction to degrees: 0.25 gives level 90, a quarter slice.
            drawable.setLevel(Math.round(360f * progress));
        }
    }

    @Subscribe
    public void onTaskUpdate(ContentDownloadTask task) {
        // Events for other books are ignored; bookId stays null until setBookId is called.
        if (!Objects.equal(task.getContentId(), this.bookId)) {
            return;
        }

        updateLevel(task);
    }
}
