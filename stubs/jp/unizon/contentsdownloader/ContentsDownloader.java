/*
 * One task per content id is kept in a map; download puts a new task over any earlier one, and
 * only cancel removes an entry, so completed and failed tasks stay reachable through getTask. Each
 * chunk of up to 8192 bytes posts progress as bytes done over the content length, so 8192 of 16384
 * gives 0.5, or 0 while the length is not positive.
 */
package jp.unizon.contentsdownloader;

import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the content downloader library (not served): downloads content files over HTTP,
 * each into "<file>.tmp" until it is whole, then renamed to the file. Each change of a task is
 * posted on its bus, on the main thread. A cancelled download is forgotten.
 */
public class ContentsDownloader {
    private static ContentsDownloader instance;
    private final EventBus eventBus = new EventBus();
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Map<String, ContentDownloadTask> tasks = new ConcurrentHashMap<>();

    public static synchronized ContentsDownloader getInstance() {
        if (instance == null) {
            instance = new ContentsDownloader();
        }
        return instance;
    }

    public static File getTempFile(File file) {
        return new File(file.getPath() + ".tmp");
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /** The content's task, null when it has none. */
    public ContentDownloadTask getTask(String contentId) {
        return tasks.get(contentId);
    }

    /** Downloads the content from the address into the file. */
    public ContentDownloadTask download(String contentId, String url, File file) {
        ContentDownloadTask task = new ContentDownloadTask(contentId, url, file);
        tasks.put(contentId, task);
        run(task);
        return task;
    }

    public void retry(ContentDownloadTask task) {
        run(task);
    }

    void post(final ContentDownloadTask task) {
        mainHandler.post(() -> eventBus.post(task));
    }

    private void run(final ContentDownloadTask task) {
        task.status = DLStatus.Downloading;
        task.progress = 0;
        task.error = null;
        post(task);
        task.call = client.newCall(new Request.Builder().url(task.url).build());
        task.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(task, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    fail(task, new ContentDownloadException(response));
                    response.close();
                    return;
                }
                File temp = getTempFile(task.file);
                temp.getParentFile().mkdirs();
                long length = response.body().contentLength();
                try (InputStream in = response.body().byteStream(); OutputStream out = Files.newOutputStream(temp.toPath())) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int read;
                    while ((read = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, read);
                        out.flush();
                        done += read;
                        task.progress = length > 0 ? (float) done / length : 0;
                        post(task);
                    }
                } catch (IOException e) {
                    fail(task, e);
                    return;
                }
                if (task.status == DLStatus.Cancelled) {
                    return;
                }
                task.file.delete();
                if (!temp.renameTo(task.file)) {
                    fail(task, new IOException("Cannot write " + task.file));
                    return;
                }
                task.progress = 1;
                task.status = DLStatus.Completed;
                post(task);
            }
        });
    }

    private void fail(ContentDownloadTask task, Throwable error) {
        if (task.status == DLStatus.Cancelled) {
            return;
        }
        task.error = error;
        task.status = DLStatus.Fail;
        post(task);
    }
}
