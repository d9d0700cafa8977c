package com.raizlabs.android.dbflow.sql.language;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for part of DBFlow 4 (not served): only the members the app calls; SQL for Android's
 * SQLiteDatabase with values bound as parameters.
 */
public class Operator implements SQLOperator {
    private final NameAlias column;
    private final String operation;
    private final Object value;

    /** value: a bound value (for "?" marks), a collection of them, or a sub-query or column. */
    public Operator(NameAlias column, String operation, Object value) {
        this.column = column;
        this.operation = operation;
        this.value = value;
    }

    @Override
    public String getQuery(List<Object> args) {
        String sql = column.getQuery() + operation;
        if (value instanceof BaseModelQueriable) {
            return sql + "(" + ((Query) value).getQuery(args) + ")";
        } else if (value instanceof Query) {
            return sql + ((Query) value).getQuery(args);
        } else if (value instanceof Collection) {
            args.addAll((Collection<?>) value);
        } else if (operation.contains("?")) {
            args.add(value);
        }
        return sql;
    }
}
