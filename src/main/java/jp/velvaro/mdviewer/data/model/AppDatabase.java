package jp.velvaro.mdviewer.data.model;

import android.database.Cursor;

import com.raizlabs.android.dbflow.annotation.Database;
import com.raizlabs.android.dbflow.sql.language.Where;

/**
 * The library database, holder of every model's table.
 */
@Database(name = AppDatabase.NAME, version = AppDatabase.VERSION, foreignKeyConstraintsEnforced = true)
public class AppDatabase {
    public static final String NAME = "AppDatabase";
    public static final int VERSION = 1;

    /**
     * One above the largest position that the query selects (as its only column), 1 for none, so
     * positions stay above 0 and distinct.
     */
    static double nextPosition(Where<?> maxPosition) {
        try (Cursor cursor = maxPosition.query()) {
            return cursor.moveToFirst() ? cursor.getDouble(0) + 1 : 1;
        }
    }
}
