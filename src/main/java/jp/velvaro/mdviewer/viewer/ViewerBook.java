/*
 * Adapts an AppBook into the viewer library's Book so it can be carried in intent extras. At
 * construction it captures the permit key as the path, plus the user-book id, the flags and the
 * title. createContentReader and createStorage later look the user book up again by id. From it
 * they choose a decryption key, a source file and a storage.
 */
package jp.velvaro.mdviewer.viewer;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.fragment.Viewer;
import jp.velvaro.mdbooks.viewer.model.BaseStorage;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdviewer.data.model.Right;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppFile;

class ViewerBook implements Book {
    private String path;
    private String name;
    private boolean offline;
    private boolean encrypted;
    private File file;
    private long bookId;
    /**
     * Set only when encrypted. Otherwise the key comes from the user book's right when the content
     * is read.
     */
    private byte[] key;

    ViewerBook(AppBook book) {
        this.path = book.getPermitKey();
        this.bookId = book.getUserBookId();
        this.offline = book.isServiceIdEmpty();
        // encrypted mirrors the sample flag of the source book.
        this.encrypted = book.isSample();
        this.file = AppFile.getBookFile(path);
        this.name = book.getFullTitle();
        if (encrypted) {
            this.key = book.decryptCryptKey();
        }
    }

    public String getPath() {
        return path;
    }

    String getPathRoot() {
        // Returns the part before the first slash, so "a/b/c" gives "a". A path with no slash is
        // returned whole.
        return this.path.split("/")[0];
    }

    public long getBookId() {
        return bookId;
    }

    @Override
    public ContentReader createContentReader() throws IOException {
        // The key is the stored key for encrypted books. Otherwise it is the right's key bytes
        // when both the user book and the right exist, and null in every other case.
        byte[] key = null;
        UserBook userBook = UserBook.findById(bookId);
        if (encrypted) {
            key = this.key;
        } else if (userBook != null) {
            Right right = userBook.getRight();
            key = right == null ? null : right.getKeyBytes();
            // Offline books read the bundled asset at the user book's file path when the local
            // file is missing.
            if (offline) {
                File input = file;
                if (!input.exists()) {
                    return ContentReaderFactory.createReader(AppFile.openAsset(userBook.getFilePath()), key);
                }
                return ContentReaderFactory.createReader(input.toURI(), key);
            }
        }
        File input = file;
        // Other books fall back to the same path with ".tmp" added, so "x" becomes "x.tmp".
        if (!input.exists()) {
            // ファイルが存在しない場合は同じパスに .tmp を付けたファイルを使う
            input = new File(file.getPath()+".tmp");
        }
        return ContentReaderFactory.createReader(input.toURI(), key);
    }

    @Override
    public Storage createStorage() {
        UserBook book = UserBook.findById(bookId);
        // When there is no user book record, a BaseStorage is returned instead of a ViewerStorage.
        return (book == null) ? new BaseStorage() : new ViewerStorage(book);
    }

    @Nullable
    @Override
    public TimeConsumer createTimeConsumer() {
        return null;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public Viewer.ContentType getContentType() {
        return Viewer.ContentType.UNKNOWN;
    }

    public String getName() {
        return name;
    }
}
