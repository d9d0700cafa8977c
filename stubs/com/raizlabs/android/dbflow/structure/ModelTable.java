/*
 * Builds each class's column map once by reflection, from its own non-static @Column or
 * @PrimaryKey fields, and caches it for save, delete and load. The SQL type follows the Java type:
 * String is TEXT, double or Double is REAL, byte[] is BLOB, and all else is INTEGER, with a Date
 * stored as its millisecond time and a boolean as 1 or 0. An autoincrement key of 0 is left out on
 * insert, so SQLite assigns it. A NULL column reads back as 0, 0.0 or false for long, int, double
 * and boolean fields, and as null otherwise.
 */
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.ForeignKey;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for DBFlow's generated model adapters (DBFlow is not served): maps a model class's
 * @Column and @PrimaryKey fields to the columns of the table named after the class.
 */
public final class ModelTable {
    private static final Map<Class<?>, ModelTable> tables = new HashMap<>();

    final String name;
    final List<Field> fields = new ArrayList<>();
    final List<String> columns = new ArrayList<>();
    Field primaryKey;
    boolean autoincrement;

    public static synchronized ModelTable of(Class<?> type) {
        ModelTable table = tables.get(type);
        if (table == null) {
            table = new ModelTable(type);
            tables.put(type, table);
        }
        return table;
    }

    private ModelTable(Class<?> type) {
        name = type.getSimpleName();
        for (Field field : type.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            PrimaryKey key = field.getAnnotation(PrimaryKey.class);
            if (Modifier.isStatic(field.getModifiers()) || (column == null && key == null)) {
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
            columns.add(column != null && !column.name().isEmpty() ? column.name() : field.getName());
            if (key != null) {
                primaryKey = field;
                autoincrement = key.autoincrement();
            }
        }
    }

    public String getName() {
        return name;
    }

    public String createStatement() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `").append(name).append("` (");
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Class<?> type = field.getType();
            sql.append(i == 0 ? "" : ", ").append('`').append(columns.get(i)).append("` ")
                    .append(type == String.class ? "TEXT" : type == double.class || type == Double.class ? "REAL"
                            : type == byte[].class ? "BLOB" : "INTEGER");
            if (field == primaryKey) {
                sql.append(autoincrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            ForeignKey key = field.getAnnotation(ForeignKey.class);
            if (key != null) {
                ModelTable parent = of(key.tableClass());
                sql.append(" REFERENCES `").append(parent.name).append("` (`").append(parent.primaryKeyColumn())
                        .append("`) ON DELETE ").append(key.onDelete());
            }
        }
        return sql.append(')').toString();
    }

    String primaryKeyColumn() {
        return columns.get(fields.indexOf(primaryKey));
    }

    ContentValues toValues(Object model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Object value = field.get(model);
            if (field == primaryKey && autoincrement && ((Number) value).longValue() == 0) {
                continue;
            }
            String column = columns.get(i);
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Date) {
                values.put(column, ((Date) value).getTime());
            } else if (value instanceof Boolean) {
                values.put(column, (Boolean) value ? 1 : 0);
            } else if (value instanceof byte[]) {
                values.put(column, (byte[]) value);
            } else if (value instanceof Double) {
                values.put(column, (Double) value);
            } else if (value instanceof Number) {
                values.put(column, ((Number) value).longValue());
            } else {
                values.put(column, value.toString());
            }
        }
        return values;
    }

    /** A new model filled from the cursor's current row, by column name. */
    public <T> T load(Class<T> type, Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            for (int i = 0; i < fields.size(); i++) {
                int index = cursor.getColumnIndex(columns.get(i));
                if (index >= 0) {
                    fields.get(i).set(model, read(fields.get(i).getType(), cursor, index));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Class<?> type, Cursor cursor, int index) {
        if (cursor.isNull(index)) {
            return type == long.class || type == int.class ? (Object) 0 : type == double.class ? (Object) 0.0
                    : type == boolean.class ? (Object) false : null;
        }
        if (type == String.class) {
            return cursor.getString(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        }
        return cursor.getBlob(index);
    }
}
