package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * The columns of Book, as DBFlow would generate them.
 */
public final class Book_Table {
    public static final Property<String> bookId = new Property<>(Book.class, "book_id");
    public static final Property<String> seriesId = new Property<>(Book.class, "series_id");
    public static final Property<Integer> row = new Property<>(Book.class, "row");
}
