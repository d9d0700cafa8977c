package jp.velvaro.mdbooks.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * The entries of a book package. Entries may appear over time while the package is still being
 * written; the listener hears of each change on the main thread.
 */
public interface ContentReader {
    interface Listener {
        void onAddItem(int count);
    }

    void setListener(Listener listener);

    /** Reads the package; later calls do nothing. */
    void open() throws IOException;

    /** A new stream over the whole entry, rewindable; null while the entry is absent. */
    InputStream getItemStream(String entry);

    boolean containsItem(String entry);

    /** True once the package is whole. */
    boolean isCompletion();

    void close() throws IOException;
}
