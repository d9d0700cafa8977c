package jp.velvaro.mdviewer.library;

/**
 * Opening a book was cancelled or failed.
 */
public class BookOpenCancelEvent {
    public String bookId;
    public long userBookId;

    public BookOpenCancelEvent(String bookId, long userBookId) {
        this.bookId = bookId;
        this.userBookId = userBookId;
    }
}
