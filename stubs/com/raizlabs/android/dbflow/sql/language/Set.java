package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * Stand-in for part of DBFlow 4 (not served): only the members the app calls; SQL for Android's
 * SQLiteDatabase with values bound as parameters.
 */
public class Set<T> implements Query {
    private final Update<T> update;
    private final SQLOperator[] values;

    Set(Update<T> update, SQLOperator[] values) {
        this.update = update;
        this.values = values;
    }

    public Where<T> where(SQLOperator... conditions) {
        return new Where<>(this, update.table, conditions);
    }

    @Override
    public String getQuery(List<Object> args) {
        StringBuilder sql = new StringBuilder(update.getQuery(args)).append(" SET ");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(values[i].getQuery(args));
        }
        return sql.toString();
    }
}
