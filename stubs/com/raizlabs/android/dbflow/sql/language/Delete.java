package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * Stand-in for part of DBFlow 4 (not served): only the members the app calls; SQL for Android's
 * SQLiteDatabase with values bound as parameters.
 */
public class Delete implements Query {
    public <T> From<T> from(Class<T> table) {
        return new From<>(this, table);
    }

    /** Deletes at once the rows of the table that meet the conditions. */
    public static <T> void table(Class<T> table, SQLOperator... conditions) {
        new Delete().from(table).where(conditions).execute();
    }

    @Override
    public String getQuery(List<Object> args) {
        return "DELETE";
    }
}
