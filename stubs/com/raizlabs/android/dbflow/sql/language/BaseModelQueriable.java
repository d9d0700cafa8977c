package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.database.DatabaseUtils;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for part of DBFlow 4 (not served): only the members the app calls; SQL for Android's
 * SQLiteDatabase with values bound as parameters.
 */
public abstract class BaseModelQueriable<T> implements Query {
    final Class<T> table;

    BaseModelQueriable(Class<T> table) {
        this.table = table;
    }

    abstract boolean isSelect();

    public Cursor query() {
        List<Object> args = new ArrayList<>();
        String sql = getQuery(args);
        String[] values = new String[args.size()];
        for (int i = 0; i < values.length; i++) {
            Object arg = args.get(i);
            // Values reach rawQuery as bound strings, with booleans as "1" or "0"; DBFlow's own
            // query() writes values into the SQL text and passes no arguments.
            values[i] = arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg);
        }
        return FlowManager.getWritableDatabaseForTable(table).rawQuery(sql, values);
    }

    public List<T> queryList() {
        List<T> models = new ArrayList<>();
        try (Cursor cursor = query()) {
            while (cursor.moveToNext()) {
                models.add(ModelTable.of(table).load(table, cursor));
            }
        }
        return models;
    }

    public T querySingle() {
        List<T> models = queryList();
        return models.isEmpty() ? null : models.get(0);
    }

    public void execute() {
        if (isSelect()) {
            query().close();
        } else {
            executeUpdateDelete();
        }
    }

    public long executeUpdateDelete() {
        List<Object> args = new ArrayList<>();
        SQLiteDatabase database = FlowManager.getWritableDatabaseForTable(table);
        try (SQLiteStatement statement = database.compileStatement(getQuery(args))) {
            for (int i = 0; i < args.size(); i++) {
                Object arg = args.get(i);
                DatabaseUtils.bindObjectToProgram(statement, i + 1, arg instanceof Boolean ? ((Boolean) arg ? 1 : 0) : arg);
            }
            return statement.executeUpdateDelete();
        }
    }
}
