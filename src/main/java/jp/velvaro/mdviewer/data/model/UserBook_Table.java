/*
 * Typed column properties for UserBook queries. UserBook.find matches userId and bookId together,
 * and getVolume joins Book to this table on the shared book_id column.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * The columns of UserBook, as DBFlow would generate them.
 */
public final class UserBook_Table {
    public static final Property<Long> userBookId = new Property<>(UserBook.class, "user_book_id");
    public static final Property<String> userId = new Property<>(UserBook.class, "user_id");
    public static final Property<String> bookId = new Property<>(UserBook.class, "book_id");
    public static final Property<Long> addedDate = new Property<>(UserBook.class, "added_date");
}
