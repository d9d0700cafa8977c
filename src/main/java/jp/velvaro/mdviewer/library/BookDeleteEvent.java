package jp.velvaro.mdviewer.library;

/**
 * Posted on AppBus when a book leaves the database, so that its files go too.
 */
public class BookDeleteEvent {
    public final String bookId;

    public BookDeleteEvent(String bookId) {
        this.bookId = bookId;
    }
}
