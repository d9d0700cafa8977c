/*
 * Conditions, groupings and orderings collect until getQuery writes them after the base query,
 * conditions joined by AND, filling args in the order of their placeholders.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for part of DBFlow 4 (not served): only the members the app calls; SQL for Android's
 * SQLiteDatabase with values bound as parameters.
 */
public class Where<T> extends BaseModelQueriable<T> {
    private final Query base;
    private final List<SQLOperator> conditions;
    private final List<IProperty> groups = new ArrayList<>();
    private final List<String> orders = new ArrayList<>();

    Where(Query base, Class<T> table, SQLOperator[] conditions) {
        super(table);
        this.base = base;
        this.conditions = new ArrayList<>(Arrays.asList(conditions));
    }

    public Where<T> and(SQLOperator condition) {
        conditions.add(condition);
        return this;
    }

    public Where<T> groupBy(IProperty... properties) {
        groups.addAll(Arrays.asList(properties));
        return this;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        orders.add(property.getNameAlias().getQuery() + (ascending ? " ASC" : " DESC"));
        return this;
    }

    @Override
    public String getQuery(List<Object> args) {
        StringBuilder sql = new StringBuilder(base.getQuery(args));
        for (int i = 0; i < conditions.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(conditions.get(i).getQuery(args));
        }
        for (int i = 0; i < groups.size(); i++) {
            sql.append(i == 0 ? " GROUP BY " : ", ").append(groups.get(i).getNameAlias().getQuery());
        }
        for (int i = 0; i < orders.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(orders.get(i));
        }
        return sql.toString();
    }

    @Override
    boolean isSelect() {
        return base instanceof From && ((From<?>) base).isSelect();
    }
}
