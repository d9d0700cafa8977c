/*
 * A key clash on save is met with SQLite's REPLACE, which deletes the old row and inserts anew,
 * where DBFlow updates a row that exists.
 */
package com.raizlabs.android.dbflow.structure;

import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Stand-in for part of DBFlow 4 (not served): a model saves itself (insert, or replace by primary
 * key) and deletes itself by primary key.
 */
public abstract class BaseModel {
    public boolean save() {
        ModelTable table = ModelTable.of(getClass());
        SQLiteDatabase database = FlowManager.getWritableDatabaseForTable(getClass());
        try {
            long rowId = database.insertWithOnConflict(table.name, null, table.toValues(this), SQLiteDatabase.CONFLICT_REPLACE);
            if (table.autoincrement && rowId > 0) {
                table.primaryKey.set(this, table.primaryKey.getType() == int.class ? (Object) (int) rowId : (Object) rowId);
            }
            return rowId > 0;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean delete() {
        ModelTable table = ModelTable.of(getClass());
        try {
            Object key = table.primaryKey.get(this);
            return FlowManager.getWritableDatabaseForTable(getClass()).delete(table.name,
                    "`" + table.primaryKeyColumn() + "` = ?", new String[] {String.valueOf(key)}) > 0;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
