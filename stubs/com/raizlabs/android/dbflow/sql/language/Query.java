package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * Stand-in for part of DBFlow 4 (not served): only the members the app calls; SQL for Android's
 * SQLiteDatabase with values bound as parameters.
 */
public interface Query {
    /** The SQL text; each value it binds is added to args in order. */
    String getQuery(List<Object> args);
}
