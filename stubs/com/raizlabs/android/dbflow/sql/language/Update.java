package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.structure.ModelTable;

import java.util.List;

/**
 * Stand-in for part of DBFlow 4 (not served): only the members the app calls; SQL for Android's
 * SQLiteDatabase with values bound as parameters.
 */
public class Update<T> implements Query {
    final Class<T> table;

    Update(Class<T> table) {
        this.table = table;
    }

    public Set<T> set(SQLOperator... values) {
        return new Set<>(this, values);
    }

    @Override
    public String getQuery(List<Object> args) {
        return "UPDATE `" + ModelTable.of(table).getName() + "`";
    }
}
