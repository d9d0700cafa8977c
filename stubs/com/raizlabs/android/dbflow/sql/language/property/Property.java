/*
 * Each comparison gives an Operator with a ? mark and the value to bind, where DBFlow 4 writes the
 * value into the SQL text itself; in with three values gives " IN (?, ?, ?)".
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.BaseModelQueriable;
import com.raizlabs.android.dbflow.sql.language.IConditional;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Operator;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for part of DBFlow 4 (not served): only the members the app calls; SQL for Android's
 * SQLiteDatabase with values bound as parameters.
 */
public class Property<T> implements IProperty, IConditional {
    public static final Property<String> ALL_PROPERTY = new Property<>(null, NameAlias.raw("*"));

    private final Class<?> table;
    private final NameAlias nameAlias;

    public Property(Class<?> table, String columnName) {
        this(table, NameAlias.of(columnName));
    }

    public Property(Class<?> table, NameAlias nameAlias) {
        this.table = table;
        this.nameAlias = nameAlias;
    }

    @Override
    public NameAlias getNameAlias() {
        return nameAlias;
    }

    @Override
    public String getQuery(List<Object> args) {
        return nameAlias.getQuery();
    }

    public Property<T> as(String alias) {
        return new Property<>(table, nameAlias.as(alias));
    }

    public Property<T> withTable(NameAlias table) {
        return new Property<>(this.table, nameAlias.withTable(table.getName()));
    }

    public Operator eq(T value) {
        return new Operator(nameAlias, " = ?", value);
    }

    public Operator eq(IConditional other) {
        return new Operator(nameAlias, " = ", other);
    }

    public Operator lessThan(T value) {
        return new Operator(nameAlias, " < ?", value);
    }

    public Operator greaterThan(T value) {
        return new Operator(nameAlias, " > ?", value);
    }

    public Operator isNull() {
        return new Operator(nameAlias, " IS NULL", null);
    }

    public Operator in(Collection<T> values) {
        StringBuilder marks = new StringBuilder(" IN (");
        for (int i = 0; i < values.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        return new Operator(nameAlias, marks.append(')').toString(), values);
    }

    public Operator in(BaseModelQueriable<?> select) {
        return new Operator(nameAlias, " IN ", select);
    }

    public Operator notIn(BaseModelQueriable<?> select) {
        return new Operator(nameAlias, " NOT IN ", select);
    }
}
