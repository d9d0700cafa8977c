/*
 * Carries the tapped book's user book id and book id, with the Context to open it from.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;

/**
 * A book was tapped: open it.
 */
public class BookSelectEvent {
    public Context context;
    public long userBookId;
    public String bookId;

    public BookSelectEvent(Context context, long userBookId, String bookId) {
        this.context = context;
        this.userBookId = userBookId;
        this.bookId = bookId;
    }
}
