package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelTable;

import java.util.List;

/**
 * Stand-in for part of DBFlow 4 (not served): only the members the app calls; SQL for Android's
 * SQLiteDatabase with values bound as parameters.
 */
public class Join<T, F> implements Query {
    /**
     * Only INNER and LEFT_OUTER exist in this stub; DBFlow's JoinType also has CROSS and NATURAL.
     */
    public enum JoinType {
        INNER, LEFT_OUTER
    }

    private final From<F> from;
    private final Class<T> table;
    private final JoinType type;
    private String alias;
    private IProperty[] using = new IProperty[0];

    Join(From<F> from, Class<T> table, JoinType type) {
        this.from = from;
        this.table = table;
        this.type = type;
    }

    public Join<T, F> as(String alias) {
        this.alias = alias;
        return this;
    }

    /**
     * Joins are built only with USING here; DBFlow's Join also takes ON conditions.
     */
    public From<F> using(IProperty... columns) {
        using = columns;
        return from;
    }

    @Override
    public String getQuery(List<Object> args) {
        StringBuilder sql = new StringBuilder(type == JoinType.INNER ? " INNER JOIN `" : " LEFT OUTER JOIN `")
                .append(ModelTable.of(table).getName()).append('`');
        if (alias != null) {
            sql.append(" AS `").append(alias).append('`');
        }
        sql.append(" USING (");
        for (int i = 0; i < using.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(using[i].getNameAlias().getNameAsKey());
        }
        return sql.append(')').toString();
    }
}
