package com.raizlabs.android.dbflow.sql.language;

/**
 * Stand-in for part of DBFlow 4 (not served): only the members the app calls; SQL for Android's
 * SQLiteDatabase with values bound as parameters.
 */
public class NameAlias {
    private final String name, tableName, aliasName;
    private final boolean raw;

    NameAlias(String name, String tableName, String aliasName, boolean raw) {
        this.name = name;
        this.tableName = tableName;
        this.aliasName = aliasName;
        this.raw = raw;
    }

    public static NameAlias of(String name) {
        return new NameAlias(name, null, null, false);
    }

    public static NameAlias raw(String text) {
        return new NameAlias(text, null, null, true);
    }

    public String getName() {
        return name;
    }

    public NameAlias withTable(String table) {
        return new NameAlias(name, table, aliasName, raw);
    }

    public NameAlias as(String alias) {
        return new NameAlias(name, tableName, alias, raw);
    }

    /** The name alone, as USING takes it. */
    public String getNameAsKey() {
        return raw ? name : "`" + name + "`";
    }

    /** The name with its table, e.g. `B`.`book_id`. */
    public String getFullName() {
        return tableName == null ? getNameAsKey() : "`" + tableName + "`." + getNameAsKey();
    }

    /** As a condition or order reads it: the alias where there is one. */
    public String getQuery() {
        return aliasName != null ? "`" + aliasName + "`" : getFullName();
    }

    /** As a result column: the full name and its alias. */
    public String getFullQuery() {
        return aliasName != null ? getFullName() + " AS `" + aliasName + "`" : getFullName();
    }
}
