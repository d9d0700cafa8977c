/*
 * Typed column properties for ShelfBook queries. position is the column whose maximum nextPosition
 * reads, and shelfId limits that maximum to one shelf.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * The columns of ShelfBook, as DBFlow would generate them.
 */
public final class ShelfBook_Table {
    public static final Property<Long> id = new Property<>(ShelfBook.class, "shelf_book_id");
    public static final Property<Long> shelfId = new Property<>(ShelfBook.class, "shelf_id");
    public static final Property<Long> userBookId = new Property<>(ShelfBook.class, "user_book_id");
    public static final Property<Double> position = new Property<>(ShelfBook.class, "book_position");
}
