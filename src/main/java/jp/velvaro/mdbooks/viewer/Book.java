package jp.velvaro.mdbooks.viewer;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.Serializable;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.fragment.Viewer;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;

/**
 * A book a viewer can open: its content, its storage and its reading-time consumer.
 */
public interface Book extends Serializable {
    ContentReader createContentReader() throws IOException;

    Storage createStorage();

    /** Null when reading time is not counted. */
    @Nullable
    TimeConsumer createTimeConsumer();

    Viewer.ContentType getContentType();
}
