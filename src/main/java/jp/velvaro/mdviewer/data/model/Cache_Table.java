package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * The columns of Cache, as DBFlow would generate them.
 */
public final class Cache_Table {
    public static final Property<Long> userBookId = new Property<>(Cache.class, "user_book_id");
}
