/*
 * Typed column properties for Shelf queries. User.getShelves filters on userId and type and sorts
 * on position, and Shelf.create takes the maximum position for each userId.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * The columns of Shelf, as DBFlow would generate them.
 */
public final class Shelf_Table {
    public static final Property<Long> shelfId = new Property<>(Shelf.class, "shelf_id");
    public static final Property<String> userId = new Property<>(Shelf.class, "user_id");
    public static final Property<Integer> type = new Property<>(Shelf.class, "type");
    public static final Property<Double> position = new Property<>(Shelf.class, "shelf_position");
}
