/*
 * Loads page images from the parser in background AsyncTasks and keeps them at two levels. Raw
 * page bytes go in one LruCache, while decoded bitmaps go in a second LruCache for 1/4-sampled
 * previews or behind weak references for full-size images. preload queues a preview task for every
 * page, ordered outward from a given page, and starts those below a limit. loadBitmap serves a
 * single page on demand, either from cache or by starting a task on the thread pool. Each finished
 * task widens the firstPage..lastPage range and then, on the main thread, notifies the
 * CacheListener for previews and the per-call LoadListener.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import jp.velvaro.mdbooks.viewer.omf.util.TextureUtil;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;

import org.apache.commons.io.IOUtils;

class PageCache implements Serializable {

    interface LoadListener {
        void onLoaded(Bitmap bitmap, int width, int height);
    }

    interface CacheListener {
        void onBitmapLoaded(int pageIndex, Bitmap bitmap, int width, int height);
    }

    /**
     * Holds the cache through a weak reference so a queued task does not keep it alive. Each step
     * returns null once the cache is gone or the task is cancelled.
     */
    private static class BitmapLoadTask extends AsyncTask<Integer, Void, Bitmap> {

        /**
         * Largest side a decoded bitmap may keep, read from TextureUtil once when this class is
         * initialized.
         */
        final static float maxSize = TextureUtil.maxTextureSize();

        WeakReference<PageCache> cacheRef;
        boolean useCache;
        int pageIndex;
        LoadListener listener;
        /**
         * Full-size bounds measured from the raw bytes. They are filled only for useCache tasks
         * and otherwise stay 0.
         */
        int decodedWidth;
        int decodedHeight;

        BitmapLoadTask(PageCache cache, int pageIndex, boolean useCache, LoadListener listener) {
            cacheRef = new WeakReference<>(cache);
            this.pageIndex = pageIndex;
            this.useCache = useCache;
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            PageCache cache = cacheRef.get();
            if (cache == null) return null;
            if (isCancelled()) return null;

            // try to read page stream
            ByteBuffer buffer = readBytes();
            // The bytes are read, or resumed, before the bitmap cache is checked, so a cache hit
            // still keeps the raw bytes complete in byteCache.
            if (null == buffer || isCancelled()) return null;

            // try to return cached bitmap
            Bitmap cached = cache.getCachedBitmap(pageIndex, useCache);
            if (null != cached) return cached;

            // try to load and cache bitmap
            boolean outOfMemory = false;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // For previews, a bounds-only pass measures the unsampled size without allocating
            // pixels, and listeners receive that size as the page size.
            if (useCache) {
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(buffer.array(), 0, buffer.capacity(), opts);
                decodedWidth = opts.outWidth;
                decodedHeight = opts.outHeight;
                opts.inJustDecodeBounds = false;
            }
            // A sample size of 4 keeps one pixel in four along each side; for example, a 2000x3000
            // page decodes to 500x750.
            opts.inSampleSize = useCache ? 4 : 1;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = null;
            // After the first OutOfMemoryError the decode is retried once following System.gc(). A
            // second error ends the loop, as does cancellation.
            do {
                try {
                    bitmap = BitmapFactory.decodeByteArray(buffer.array(), 0, buffer.capacity(), opts);
                    if (null == bitmap) break;

                    // The smaller of the two ratios fits both sides within maxSize. For example,
                    // with a limit of 4096, a 2000x8192 bitmap gets ratio 0.5 and becomes
                    // 1000x4096.
                    float hw = maxSize / bitmap.getWidth();
                    float hh = maxSize / bitmap.getHeight();
                    float ratio = Math.min(hw, hh);
                    if (ratio < 1) {
                        int width = (int) (bitmap.getWidth() * ratio);
                        int height = (int) (bitmap.getHeight() * ratio);
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        // The oversized source is recycled right away to release its pixels before
                        // the scaled copy is kept.
                        bitmap.recycle();
                        bitmap = scaled;
                    }
                    outOfMemory = false;
                } catch (OutOfMemoryError ex){
                    if (outOfMemory) break;
                    System.gc();
                    outOfMemory = true;
                }
            } while (outOfMemory && !isCancelled());

            // A null bitmap is ignored by cacheBitmap but is still handed to the listeners.
            cache.cacheBitmap(bitmap, pageIndex, useCache);
            return bitmap;
        }

        /**
         * Runs on the main thread. AsyncTask does not call it for cancelled tasks, so those stay
         * in tasks.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            PageCache cache = cacheRef.get();
            if (cache == null) return;

            // The range grows to cover every page whose task has finished since preload last reset
            // it.
            cache.firstPage = Math.min(pageIndex, cache.firstPage);
            cache.lastPage = Math.max(pageIndex, cache.lastPage);

            if (useCache && null != cache.listener) {
                cache.listener.onBitmapLoaded(pageIndex, bitmap, decodedWidth, decodedHeight);
            }

            if (null != listener) {
                listener.onLoaded(bitmap, decodedWidth, decodedHeight);
            }

            if (cache.tasks != null) {
                cache.tasks.remove(this);
            }
        }

        /**
         * Reads the page stream into a buffer sized by stream.available(), which is taken as the
         * page length, or reuses the buffer already in byteCache. Returns null when there is no
         * stream, on an IO error, when the stream ends before the buffer is full, or on
         * cancellation.
         */
        ByteBuffer readBytes() {
            PageCache cache = cacheRef.get();

            InputStream stream = cache.parser.getPageStream(pageIndex);
            if (null == stream) return null;

            ByteBuffer buffer = cache.byteCache.get(pageIndex);
            if (null == buffer) {
                // try to create buffer
                boolean outOfMemory = false;
                do {
                    try {
                        buffer = ByteBuffer.allocate(stream.available());
                        outOfMemory = false;
                    } catch (IOException ex) {
                        return null;
                    } catch (OutOfMemoryError ex) {
                        if (outOfMemory) return null;
                        System.gc();
                        outOfMemory = true;
                    }
                } while (outOfMemory && !isCancelled());
                // The buffer is cached before it is filled, so a later task for the same page can
                // continue filling it.
                cache.byteCache.put(pageIndex, buffer);
            }

            if (isCancelled()) return null;

            // load bytes into buffer, resuming after what was already read
            synchronized (buffer) {
                // The buffer's position records how many bytes earlier tasks stored, so that many
                // are skipped. Locking the buffer stops two tasks from filling the same page at
                // once.
                try { IOUtils.skipFully(stream, buffer.position()); } catch (IOException ex) { return null; }
                while (buffer.hasRemaining()) {
                    try {
                        // Reads at most 8192 bytes per step so cancellation is checked between
                        // chunks.
                        int length = Math.min(8192, buffer.remaining());
                        int position = buffer.position();
                        int read = stream.read(buffer.array(), position, length);
                        if (read < 0) return null; // not enough bytes
                        buffer.position(position + read);
                    } catch (IOException ex) {
                        return null;
                    }
                    if (isCancelled()) return null;
                }
            }

            // When the buffer is complete its position equals its capacity; decoding reads the
            // whole backing array and ignores the position.
            return buffer;
        }
    }

    private OmfParser parser;
    /**
     * Raw page bytes keyed by page index and weighed by buffer capacity.
     */
    private LruCache<Integer, ByteBuffer> byteCache;
    private LruCache<Integer, Bitmap> bitmapCache;
    /**
     * Full-size bitmaps, kept only while something else still references them.
     */
    private HashMap<Integer, WeakReference<Bitmap>> weakBitmaps;
    private CacheListener listener;
    private int firstPage;
    private int lastPage;
    /**
     * Preview tasks from the latest rebuild in preload, in queue order; finished tasks remove
     * themselves.
     */
    private ArrayList<AsyncTask> tasks;

    PageCache(OmfParser parser) {
        this.parser = parser;
        long maxMemory = Runtime.getRuntime().maxMemory();

        // Both budgets are in bytes: 20% of the heap limit for raw pages and 40% for previews. For
        // example, a 256 MiB heap gives about 51 MiB and 102 MiB.
        byteCache = new LruCache<Integer, ByteBuffer>((int) (0.2 * maxMemory)) {
            @Override
            protected int sizeOf(Integer key, ByteBuffer value) {
                return value.capacity();
            }
        };

        bitmapCache = new LruCache<Integer, Bitmap>((int) (0.4 * maxMemory)) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getByteCount();
            }
        };

        weakBitmaps = new HashMap<>();
    }

    /**
     * On the first call, or when force is set, this rebuilds the queue and resets the range to
     * pageIndex. For example, page 2 of 5 gives the order 2, 3, 1, 4, 0. Every call then starts
     * each still-PENDING task whose page is below loadLimit, since an AsyncTask can run only once.
     * Plain execute runs these tasks one after another, in queue order.
     */
    void preload(int pageIndex, int loadLimit, boolean force) {
        if (force || tasks == null) {
            int pageCount = parser.getPageCount();
            tasks = new ArrayList<>(pageCount);
            lastPage = firstPage = pageIndex;

            // queue pages alternating outward from the current one
            int offset = 0;
            while (tasks.size() < pageCount) {
                int past = pageIndex - offset;
                if (past >= 0) {
                    BitmapLoadTask task = new BitmapLoadTask(this, past, true, null);
                    tasks.add(task);
                }
                int future = pageIndex + offset + 1;
                if (future < pageCount) {
                    BitmapLoadTask task = new BitmapLoadTask(this, future, true, null);
                    tasks.add(task);
                }
                offset += 1;
            }
        }
        for (int i = 0; i < tasks.size(); ++i) {
            BitmapLoadTask task = (BitmapLoadTask) tasks.get(i);
            if (task.getStatus() == AsyncTask.Status.PENDING && task.pageIndex < loadLimit) {
                task.execute();
            }
        }
    }

    /**
     * cancel(false) does not interrupt running tasks; they notice the flag between steps and
     * return null.
     */
    void cancelTasks() {
        if (null == tasks) return;
        for (AsyncTask task : tasks) {
            task.cancel(false);
        }
    }

    /**
     * Synchronized with cacheBitmap because background tasks read and write both caches.
     */
    synchronized Bitmap getCachedBitmap(int pageIndex, boolean useCache) {
        if (useCache) {
            return bitmapCache.get(pageIndex);
        }
        WeakReference<Bitmap> ref = weakBitmaps.get(pageIndex);
        return null != ref ? ref.get() : null;
    }

    int getFirstPage() {
        return firstPage;
    }

    int getLastPage() {
        return lastPage;
    }

    /**
     * The listener is required here. A cache hit calls it synchronously with size 0 by 0. A miss
     * decodes on the thread pool, in parallel with other loads, unlike the serial preload.
     */
    void loadBitmap(int pageIndex, boolean useCache, LoadListener listener) {
        // get cached bitmap or create task
        Bitmap bitmap = getCachedBitmap(pageIndex, useCache);
        if (null != bitmap) {
            listener.onLoaded(bitmap, 0, 0);
            return;
        }

        try {
            new BitmapLoadTask(this, pageIndex, useCache, listener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException ex) {
            // executor is saturated; the page is not loaded, and the listener hears so
            listener.onLoaded(null, 0, 0);
        }
    }

    synchronized void cacheBitmap(Bitmap bitmap, int pageIndex, boolean useCache) {
        if (null == bitmap) return;
        if (useCache) {
            bitmapCache.put(pageIndex, bitmap);
        } else {
            WeakReference<Bitmap> ref = new WeakReference<>(bitmap);
            weakBitmaps.put(pageIndex, ref);
        }
    }

    void setListener(CacheListener listener) {
        this.listener = listener;
    }
}
