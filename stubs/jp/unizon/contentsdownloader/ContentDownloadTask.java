/*
 * Status, progress, error and call are volatile: the OkHttp callback thread writes them while
 * other threads read them.
 */
package jp.unizon.contentsdownloader;

import java.io.File;

import okhttp3.Call;

/**
 * Stand-in for the content downloader library (not served): the download of one content file.
 */
public class ContentDownloadTask {
    final String contentId;
    final String url;
    final File file;
    volatile DLStatus status = DLStatus.None;
    volatile float progress;
    volatile Throwable error;
    volatile Call call;

    ContentDownloadTask(String contentId, String url, File file) {
        this.contentId = contentId;
        this.url = url;
        this.file = file;
    }

    public String getContentId() {
        return contentId;
    }

    public DLStatus getStatus() {
        return status;
    }

    /** From 0 to 1. */
    public float getProgress() {
        return progress;
    }

    public Throwable getError() {
        return error;
    }

    public void cancel() {
        status = DLStatus.Cancelled;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
        ContentsDownloader.getInstance().tasks.remove(contentId, this);
        ContentsDownloader.getInstance().post(this);
    }
}
