/*
 * Maps one user row and reads the user's shelves. getShelves returns one type's shelves in
 * ascending position. getShelf takes the first of them, the one with the lowest position, or null
 * when the user has no shelf of that type.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

@Table(database = AppDatabase.class)
public class User extends BaseModel {
    @PrimaryKey
    @Column(name = "user_id")
    public String userId;

    /**
     * Returns null when no user has that id.
     */
    public static User find(String userId) {
        return SQLite.select().from(User.class).where(User_Table.userId.eq(userId)).querySingle();
    }

    /**
     * save() replaces an existing row with the same id instead of failing.
     */
    public static User create(String userId) {
        User user = new User();
        user.userId = userId;
        user.save();
        return user;
    }

    /**
     * The user's shelves of one type (0 main, 1 secret), in ascending position.
     */
    public List<Shelf> getShelves(int type) {
        // The type filter keeps main and secret shelves apart. With positions 4, 1 and 2, the list
        // comes back as 1, 2, 4.
        return SQLite.select().from(Shelf.class)
                .where(Shelf_Table.userId.eq(userId))
                .and(Shelf_Table.type.eq(type))
                .orderBy(Shelf_Table.position, true)
                .queryList();
    }

    public Shelf getShelf(int type) {
        List<Shelf> shelves = getShelves(type);
        return shelves.isEmpty() ? null : shelves.get(0);
    }
}
