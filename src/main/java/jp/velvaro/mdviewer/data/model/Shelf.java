/*
 * Maps one named shelf of a user, of type main or secret, with a position that orders the user's
 * shelves. create places a new shelf after all of the user's existing shelves. hasBooks asks
 * whether any ShelfBook row names this shelf.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

@Table(database = AppDatabase.class)
public class Shelf extends BaseModel {
    @PrimaryKey(autoincrement = true)
    @Column(name = "shelf_id")
    long shelfId;

    @Column(name = "user_id")
    String userId;

    @Column(name = "shelf_name")
    public String name;

    /** 0 main, 1 secret. */
    @Column(name = "type")
    int type;

    @Column(name = "shelf_position")
    public double position;

    /**
     * Adds a shelf after the user's last one.
     */
    public static Shelf create(User user, String name, int type) {
        Shelf shelf = new Shelf();
        shelf.userId = user.userId;
        shelf.name = name;
        shelf.type = type;
        // The maximum is taken over all of the user's shelves, whatever their type. With positions
        // 1 and 3, the new shelf gets 4; the user's first shelf gets 1.
        shelf.position = AppDatabase.nextPosition(SQLite.select(Method.max(Shelf_Table.position)).from(Shelf.class)
                .where(Shelf_Table.userId.eq(user.userId)));
        shelf.save();
        return shelf;
    }

    public long getId() {
        return shelfId;
    }

    public boolean isSecret() {
        return type == 1;
    }

    public boolean hasBooks() {
        return SQLite.select().from(ShelfBook.class).where(ShelfBook_Table.shelfId.eq(shelfId)).querySingle() != null;
    }
}
