/*
 * Turns a ZIP book package, from a file or a stream, into an in-memory map from entry name to
 * bytes, which the ContentReader methods read from. open loads a stream or a finished file in one
 * pass. For a file still downloading, it polls on a daemon thread, re-reading and re-parsing the
 * whole file each time, until the file is renamed or the reader is closed. Each load decrypts
 * first when there is a key, then unzips. Changes in the entry count are posted to the listener on
 * the main thread, with the count taken at posting time.
 */
package jp.velvaro.mdbooks.io;

import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes readers of ZIP book packages. A package with a key is encrypted whole with AES under it;
 * with a null or empty key it is read as it is. A package file named *.tmp is still being
 * downloaded: its entries are read as they arrive, and it is whole once the file has lost that
 * suffix.
 */
public class ContentReaderFactory {
    /**
     * Pause between polls; each poll re-reads the whole file, so a shorter pause means more
     * reading.
     */
    private static final long POLL_MILLIS = 300;

    public static ContentReader createReader(URI uri, byte[] key) throws IOException {
        // File(URI) accepts only a file: URI; nothing is read until open.
        return new ZipContentReader(new File(uri), null, key);
    }

    public static ContentReader createReader(InputStream stream, byte[] key) throws IOException {
        if (stream == null) {
            throw new IOException("No content");
        }
        return new ZipContentReader(null, stream, key);
    }

    private static class ZipContentReader implements ContentReader {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Concurrent because the poller thread writes entries while the main thread reads them; a
         * later load overwrites an entry of the same name with its newer bytes.
         */
        private final Map<String, byte[]> entries = new ConcurrentHashMap<>();
        private final byte[] key;
        private File file;
        private InputStream stream;
        private volatile Listener listener;
        /**
         * Set by load and read by the poller loop and isCompletion on other threads, hence
         * volatile.
         */
        private volatile boolean complete;
        private volatile boolean closed;
        private boolean opened;

        ZipContentReader(File file, InputStream stream, byte[] key) {
            this.file = file;
            this.stream = stream;
            // A zero-length key counts as no key, so load skips decryption for both.
            this.key = key == null || key.length == 0 ? null : key;
        }

        @Override
        public void setListener(Listener listener) {
            this.listener = listener;
        }

        @Override
        public synchronized void open() throws IOException {
            // The flag is set before loading, so after a failed first open a second call returns
            // without retrying.
            if (opened) {
                return;
            }
            opened = true;
            if (stream != null) {
                // The stream is read to its end, closed and dropped, so it is consumed once.
                load(IOUtils.toByteArray(stream), true);
                stream.close();
                stream = null;
            } else if (!file.getName().endsWith(".tmp")) {
                load(Files.readAllBytes(file.toPath()), true);
            } else {
                // The first poll runs on the caller's thread, so entries already written are there
                // when open returns; the thread starts only if that poll did not find the finished
                // file.
                poll();
                if (!complete) {
                    Thread poller = new Thread(() -> {
                        // Ends when the finished file is loaded, when close is called, or on the
                        // first exception from sleep or poll, after which the reader stays
                        // incomplete.
                        while (!complete && !closed) {
                            try {
                                Thread.sleep(POLL_MILLIS);
                                poll();
                            } catch (Exception e) {
                                return;
                            }
                        }
                    }, "ContentReader");
                    poller.setDaemon(true);
                    poller.start();
                }
            }
            notifyAdded();
        }

        /** Reads what the download has written so far, or the whole file once it is renamed. */
        private void poll() throws IOException {
            String path = file.getPath();
            // Strips the suffix: for book.zip.tmp the finished file is book.zip.
            File whole = new File(path.substring(0, path.length() - ".tmp".length()));
            // The rename shows as the .tmp file gone while the stripped name exists; from then on
            // file points at the finished file.
            if (!file.exists() && whole.exists()) {
                file = whole;
                load(Files.readAllBytes(whole.toPath()), true);
            } else if (file.exists()) {
                int before = entries.size();
                // whole is false, so a cut-off archive keeps the entries that parsed and complete
                // stays false.
                load(Files.readAllBytes(file.toPath()), false);
                if (entries.size() != before) {
                    notifyAdded();
                }
            }
            if (complete) {
                notifyAdded();
            }
        }

        private void load(byte[] data, boolean whole) throws IOException {
            if (key != null) {
                try {
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                    // A partial file is decrypted only up to a 16-byte boundary: for 1000 bytes,
                    // update gets the first 992 and the rest waits for a later poll; a null result
                    // from update is handled below.
                    data = whole ? cipher.doFinal(data) : cipher.update(data, 0, data.length - data.length % 16);
                } catch (Exception e) {
                    throw new IOException("Cannot decrypt the content", e);
                }
            }
            // A null result becomes an empty archive, which yields no entries.
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Each entry is read to its end before the next is asked for; directory
                    // entries are read and dropped.
                    byte[] bytes = IOUtils.toByteArray(zip);
                    if (!entry.isDirectory()) {
                        entries.put(entry.getName(), bytes);
                    }
                }
            } catch (IOException e) {
                // A package cut short keeps the entries read before the cut.
                if (whole) {
                    throw e;
                }
            }
            // A whole load that fails to unzip has already thrown, so complete turns true only
            // after a full, successful parse.
            complete = whole;
        }

        private void notifyAdded() {
            // The count is taken now and may be behind the map by the time the post runs.
            final int count = entries.size();
            mainHandler.post(() -> {
                Listener current = listener;
                // Both are read when the post runs, so a close after posting suppresses the
                // callback.
                if (current != null && !closed) {
                    current.onAddItem(count);
                }
            });
        }

        @Override
        public InputStream getItemStream(String entry) {
            byte[] bytes = entry == null ? null : entries.get(entry);
            return bytes == null ? null : new ByteArrayInputStream(bytes);
        }

        @Override
        public boolean containsItem(String entry) {
            return entry != null && entries.containsKey(entry);
        }

        @Override
        public boolean isCompletion() {
            return complete;
        }

        @Override
        public void close() {
            closed = true;
            // Stops notifications and the poller; loaded entries stay readable.
            listener = null;
        }
    }
}
