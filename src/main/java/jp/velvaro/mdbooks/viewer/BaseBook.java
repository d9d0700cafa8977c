/*
 * Book implementation that opens its content through ContentReaderFactory using a stored URI and
 * byte key. Otherwise it supplies defaults: no time consumer, a fresh BaseStorage per call, and an
 * UNKNOWN content type. Being Serializable lets it go into a Bundle with putSerializable, as the
 * fragment builders do with a Book.
 */
package jp.velvaro.mdbooks.viewer;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.fragment.Viewer;
import jp.velvaro.mdbooks.viewer.model.BaseStorage;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;

@Keep
public class BaseBook implements Book, Serializable {

    protected URI uri;
    protected byte[] key;

    /**
     * Leaves uri and key null; they are protected so subclasses can assign them.
     */
    public BaseBook() {

    }

    public BaseBook(URI uri, byte[] key) {
        this.uri = uri;
        this.key = key;
    }

    @NonNull
    @Override
    public ContentReader createContentReader() throws IOException {
        return ContentReaderFactory.createReader(uri, key);
    }

    @Nullable
    @Override
    public TimeConsumer createTimeConsumer() {
        return null;
    }

    @NonNull
    @Override
    public Storage createStorage() {
        // Each call returns a new BaseStorage, so callers that each call createStorage get
        // separate instances.
        return new BaseStorage();
    }

    @Override
    public Viewer.ContentType getContentType() {
        return Viewer.ContentType.UNKNOWN;
    }

}
