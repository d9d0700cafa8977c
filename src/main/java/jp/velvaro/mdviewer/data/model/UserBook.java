/*
 * Maps one book owned by one user, pairing a user id with a book id. Right, Bookmark, Highlight
 * and Cache rows are found by this row's generated id. The single book id serves as the permit key
 * and the path, so getPermitKey, getPath and getFilePath all return it. getVolume moves through a
 * series by volume number, counting only books this user owns.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

/**
 * A book in a user's library.
 */
@Table(database = AppDatabase.class)
public class UserBook extends BaseModel {
    /**
     * Generated by the database; Right, Bookmark, Highlight, Cache and ShelfBook rows refer to it.
     */
    @PrimaryKey(autoincrement = true)
    @Column(name = "user_book_id")
    long userBookId;

    @Column(name = "user_id")
    String userId;

    @Column(name = "book_id")
    String bookId;

    /** When it was added, in milliseconds. */
    @Column(name = "added_date")
    long addedDate;

    public static UserBook create(User user, Book book) {
        UserBook userBook = new UserBook();
        userBook.userId = user.userId;
        userBook.bookId = book.bookId;
        userBook.addedDate = System.currentTimeMillis();
        userBook.save();
        return userBook;
    }

    /**
     * permitKey is matched against book_id. Returns null when this user does not own that book.
     */
    public static UserBook find(User user, String permitKey) {
        return SQLite.select().from(UserBook.class)
                .where(UserBook_Table.userId.eq(user.userId))
                .and(UserBook_Table.bookId.eq(permitKey))
                .querySingle();
    }

    public static List<UserBook> findAll(User user) {
        return SQLite.select().from(UserBook.class).where(UserBook_Table.userId.eq(user.userId)).queryList();
    }

    public static UserBook findById(long userBookId) {
        return SQLite.select().from(UserBook.class).where(UserBook_Table.userBookId.eq(userBookId)).querySingle();
    }

    public long getId() {
        return userBookId;
    }

    public Book getBook() {
        return SQLite.select().from(Book.class).where(Book_Table.bookId.eq(bookId)).querySingle();
    }

    /** "service_id/permit_id"; for a bundled book "/permit_id", an absolute path of the assets. */
    public String getPermitKey() {
        return bookId;
    }

    public String getPath() {
        return bookId;
    }

    public String getFilePath() {
        return bookId;
    }

    public List<Right> getRights() {
        return SQLite.select().from(Right.class).where(Right_Table.userBookId.eq(userBookId)).queryList();
    }

    /** The book's right, null for none. */
    public Right getRight() {
        // With several rights, this returns whichever row the unordered query yields first.
        List<Right> rights = getRights();
        return rights.isEmpty() ? null : rights.get(0);
    }

    public List<Bookmark> getBookmarks() {
        return SQLite.select().from(Bookmark.class).where(Bookmark_Table.userBookId.eq(userBookId)).queryList();
    }

    public List<Highlight> getHighlights() {
        return SQLite.select().from(Highlight.class).where(Highlight_Table.userBookId.eq(userBookId)).queryList();
    }

    public Cache getCache() {
        return SQLite.select().from(Cache.class).where(Cache_Table.userBookId.eq(userBookId)).querySingle();
    }

    /**
     * The user's book of the same series whose volume number comes just before (step -1) or after
     * (step 1) this one's; null when there is none.
     */
    public UserBook getVolume(int step) {
        Book book = getBook();
        // A user book with no Book row gives null before any volume query is made.
        if (book == null) {
            return null;
        }
        // The join on book_id counts only volumes this user owns. For step 1, rows above this one
        // sort ascending; for step -1, rows below sort descending. Either way the first row is the
        // nearest volume. For example, with owned rows 1, 3 and 4 and this row at 3, step 1 gives
        // 4 and step -1 gives 1.
        Book volume = SQLite.select().from(Book.class)
                .join(UserBook.class, Join.JoinType.INNER).using(Book_Table.bookId)
                .where(UserBook_Table.userId.eq(userId))
                .and(Book_Table.seriesId.eq(book.seriesId))
                .and(step < 0 ? Book_Table.row.lessThan(book.row) : Book_Table.row.greaterThan(book.row))
                .orderBy(Book_Table.row, step > 0)
                .querySingle();
        // The found Book is mapped back to this user's UserBook through find.
        return volume == null ? null : find(User.find(userId), volume.bookId);
    }

    /**
     * Reads this user book again; null when it is gone.
     */
    public UserBook reload(boolean networkAccess) {
        return findById(userBookId);
    }
}
