package jp.velvaro.mdviewer.library;

/**
 * A book was opened in the viewer.
 */
public class BookOpenEvent {
    public String bookId;
    public long userBookId;

    public BookOpenEvent(String bookId, long userBookId) {
        this.bookId = bookId;
        this.userBookId = userBookId;
    }
}
