/*
 * Decodes image streams into bitmaps and keeps recently used ones in an LRU cache sized to half
 * the heap, counted in kilobytes. Mutable bitmaps that leave the cache move into a synchronized
 * map of soft references, keyed by resource id and shared by the decoder and the cache. From there
 * getBitmap can revive one into the cache, or decode can take one as inBitmap to reuse its memory.
 * decode reads the bounds first and reports them to an optional listener. It then picks a hardware
 * config when HardwareConfigState allows it on O and later, or otherwise a mutable ARGB_8888
 * decode.
 */
package jp.velvaro.mdbooks.viewer.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapDecoder {
    /**
     * Filled by BitmapCache.entryRemoved and drained by takeReusableBitmap and getBitmap, so every
     * access goes through the synchronized wrapper.
     */
    private final Map<Integer, SoftReference<Bitmap>> softReferences;
    private final BitmapCache lruCache;
    private final HardwareConfigState hardwareState;

    public BitmapDecoder() {
        softReferences = Collections.synchronizedMap( new HashMap<Integer, SoftReference<Bitmap>>() );
        lruCache = new BitmapCache(softReferences);
        hardwareState = HardwareConfigState.getInstance();
        hardwareState.initialize();
    }

    // Takes a soft-referenced bitmap large enough to be reused as inBitmap.
    private Bitmap takeReusableBitmap(int width, int height) {

        // This check is made without the lock; a put racing with it only means no reuse for this
        // decode.
        if( softReferences.isEmpty() ) {
            return null;
        }

        // Iterating a synchronizedMap's key set needs the map's own lock held for the whole loop.
        synchronized( softReferences ) {

            Iterator<Integer> iterator = softReferences.keySet().iterator();

            // Four bytes per pixel, as in ARGB_8888; for example 1000x1500 needs 6,000,000 bytes,
            // so any pooled bitmap allocating at least that fits.
            int byteSize = width * height * 4;

            while( iterator.hasNext() ) {

                Integer key = iterator.next();
                SoftReference<Bitmap> ref = softReferences.get(key);

                if( ref == null ) { continue; }

                Bitmap bitmap = ref.get();

                if( bitmap == null ) {
                    // The referent was collected, so the stale entry is dropped.
                    iterator.remove();
                    continue;
                }

                // First fit, not best fit: the first large enough bitmap found is taken.
                if( byteSize <= bitmap.getAllocationByteCount() ) {
                    // Removing through the map is safe here only because the loop ends at once
                    // with the return.
                    softReferences.remove(key);
                    return bitmap;
                }
            }
        }
        return null;
    }

    public void cacheBitmap(Integer resId, Bitmap bitmap) {
        if( bitmap == null ) { return; }
        // Replacing an id's entry makes LruCache call entryRemoved for the old bitmap, so a
        // mutable one moves to the soft pool.
        lruCache.put(resId, bitmap);
    }

    public Bitmap decode(InputStream inputStream, OnDecodeBoundsListener listener) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        // The bounds pass consumes the stream, so it is rewound to here before the real decode; the
        // mark stays valid however far that pass reads. A failed reset is ignored.
        inputStream.mark(Integer.MAX_VALUE);

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(inputStream, null, options);

        options.inJustDecodeBounds = false;

        try {
            inputStream.reset();
        } catch (IOException e) {}

        int width = options.outWidth;
        int height = options.outHeight;

        if( listener != null ) {
            listener.onBoundsDecoded(width, height);
        }

        // Hardware bitmaps are immutable and cannot serve as inBitmap, so the pool is consulted
        // only in the other branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                hardwareState.isHardwareConfigAllowed(width, height, true, false)) {
            options.inPreferredConfig = Bitmap.Config.HARDWARE;
        }
        else {
            // Null when nothing fits, and the decoder then allocates; inBitmap requires the
            // mutable flag set next.
            options.inBitmap = takeReusableBitmap(width, height);
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    public Bitmap getBitmap(Integer resId) {

        // A hit also marks the entry most recently used.
        Bitmap bitmap = lruCache.get(resId);

        if( bitmap != null ) {
            return bitmap;
        }

        // A soft-referenced bitmap may already be collected, giving null, or taken for reuse by a
        // decode. One that is handed out leaves the reuse pool and is cached again.
        SoftReference<Bitmap> ref = softReferences.remove(resId);

        if( ref != null ) {
            bitmap = ref.get();
            // If the referent was collected, cacheBitmap ignores the null and null is returned.
            cacheBitmap(resId, bitmap);
            return bitmap;
        }

        return null;
    }

    private static class BitmapCache extends LruCache<Integer, Bitmap> {

        private final Map<Integer, SoftReference<Bitmap>> softReferences;

        public BitmapCache(Map<Integer, SoftReference<Bitmap>> softMap) {
            super(computeCacheSize());
            softReferences = softMap;
        }

        // Half of the maximum heap, in kilobytes.
        private static int computeCacheSize() {
            // For a 256 MB heap this gives 262144 KB times 0.5, or 131072 KB.
            return (int) (Runtime.getRuntime().maxMemory() / 1024 * .5);
        }

        @Override
        protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {

            // Called on eviction, replacement and removal alike; immutable bitmaps, hardware ones
            // among them, are dropped because they cannot be reused.
            if( oldValue.isMutable() ) {
                softReferences.put(key, new SoftReference<Bitmap>(oldValue));
            }
        }

        @Override
        protected int sizeOf(Integer key, Bitmap value) {
            // Kilobytes, to match computeCacheSize; integer division counts a bitmap under 1 KB as
            // zero.
            return value.getAllocationByteCount() / 1024;
        }
    }

    public interface OnDecodeBoundsListener {
        /**
         * Called with the bounds-pass size, before the full decode starts.
         */
        void onBoundsDecoded(int width, int height);
    }
}
