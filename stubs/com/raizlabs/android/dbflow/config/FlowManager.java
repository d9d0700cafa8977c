package com.raizlabs.android.dbflow.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.annotation.Database;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.ModelTable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for part of DBFlow 4 (not served): opens the database that a model's @Table names (by
 * its holder's @Database name) and creates each model's table on first use.
 */
public final class FlowManager {
    private static Context context;
    private static final Map<Class<?>, SQLiteDatabase> databases = new HashMap<>();
    private static final Set<Class<?>> created = new HashSet<>();

    /** Starts over with the given context: databases opened before are closed. */
    public static synchronized void init(Context context) {
        for (SQLiteDatabase database : databases.values()) {
            database.close();
        }
        databases.clear();
        created.clear();
        FlowManager.context = context.getApplicationContext();
    }

    /** Closes and deletes every database opened so far; tables are made again on next use. */
    public static synchronized void reset() {
        for (Map.Entry<Class<?>, SQLiteDatabase> entry : databases.entrySet()) {
            entry.getValue().close();
            context.deleteDatabase(entry.getKey().getAnnotation(Database.class).name() + ".db");
        }
        databases.clear();
        created.clear();
    }

    public static synchronized SQLiteDatabase getWritableDatabaseForTable(Class<?> table) {
        Class<?> holder = table.getAnnotation(Table.class).database();
        SQLiteDatabase database = databases.get(holder);
        if (database == null) {
            database = context.openOrCreateDatabase(holder.getAnnotation(Database.class).name() + ".db", Context.MODE_PRIVATE, null);
            database.setForeignKeyConstraintsEnabled(holder.getAnnotation(Database.class).foreignKeyConstraintsEnforced());
            databases.put(holder, database);
        }
        if (created.add(table)) {
            database.execSQL(ModelTable.of(table).createStatement());
        }
        return database;
    }
}
