/*
 * Links one user book to one shelf, with a position that orders the books on that shelf. Both
 * links are foreign keys with cascade on delete, so deleting a shelf or a user book deletes its
 * ShelfBook rows, because AppDatabase enforces foreign keys.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.ForeignKey;
import com.raizlabs.android.dbflow.annotation.ForeignKeyAction;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A user book's place on a shelf.
 */
@Table(database = AppDatabase.class)
public class ShelfBook extends BaseModel {
    @PrimaryKey(autoincrement = true)
    @Column(name = "shelf_book_id")
    long id;

    @Column(name = "shelf_id")
    @ForeignKey(tableClass = Shelf.class, onDelete = ForeignKeyAction.CASCADE)
    long shelfId;

    @Column(name = "user_book_id")
    @ForeignKey(tableClass = UserBook.class, onDelete = ForeignKeyAction.CASCADE)
    long userBookId;

    @Column(name = "book_position")
    double position;

    /** Puts the user book first on the shelf (the Default sort is descending position). */
    public static ShelfBook create(Shelf shelf, UserBook userBook) {
        ShelfBook shelfBook = new ShelfBook();
        shelfBook.shelfId = shelf.getId();
        shelfBook.userBookId = userBook.getId();
        // The maximum is taken within this shelf only. Positions 1, 2 and 5 give 6, so the new
        // book sorts first in descending order; an empty shelf gives 1.
        shelfBook.position = AppDatabase.nextPosition(SQLite.select(Method.max(ShelfBook_Table.position)).from(ShelfBook.class)
                .where(ShelfBook_Table.shelfId.eq(shelf.getId())));
        shelfBook.save();
        return shelfBook;
    }

    /**
     * Returns null when the user book row is gone.
     */
    public UserBook getUserBook() {
        return UserBook.findById(userBookId);
    }
}
