package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.structure.ModelTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for part of DBFlow 4 (not served): only the members the app calls; SQL for Android's
 * SQLiteDatabase with values bound as parameters.
 */
public class From<T> extends BaseModelQueriable<T> {
    private final Query prefix;
    private String alias;
    private final List<Join<?, T>> joins = new ArrayList<>();

    From(Query prefix, Class<T> table) {
        super(table);
        this.prefix = prefix;
    }

    public From<T> as(String alias) {
        this.alias = alias;
        return this;
    }

    public <J> Join<J, T> join(Class<J> table, Join.JoinType type) {
        Join<J, T> join = new Join<>(this, table, type);
        joins.add(join);
        return join;
    }

    public Where<T> where(SQLOperator... conditions) {
        return new Where<>(this, table, conditions);
    }

    /** Joins are rendered for SELECT only. */
    @Override
    public String getQuery(List<Object> args) {
        // Values go into args for binding, whereas DBFlow's getQuery takes no arguments and writes
        // values into the SQL text.
        StringBuilder sql = new StringBuilder(prefix.getQuery(args)).append(" FROM `")
                .append(ModelTable.of(table).getName()).append('`');
        if (alias != null) {
            sql.append(" AS `").append(alias).append('`');
        }
        if (prefix instanceof Select) {
            for (Join<?, T> join : joins) {
                sql.append(join.getQuery(args));
            }
        }
        return sql.toString();
    }

    @Override
    boolean isSelect() {
        return prefix instanceof Select;
    }
}
