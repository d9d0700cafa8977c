/*
 * Typed column properties for ShelfSeries queries. add matches shelfId and seriesId together, and
 * insert takes the maximum position within one shelfId.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * The columns of ShelfSeries, as DBFlow would generate them.
 */
public final class ShelfSeries_Table {
    public static final Property<Long> id = new Property<>(ShelfSeries.class, "shelf_series_id");
    public static final Property<Long> shelfId = new Property<>(ShelfSeries.class, "shelf_id");
    public static final Property<String> seriesId = new Property<>(ShelfSeries.class, "series_id");
    public static final Property<Double> position = new Property<>(ShelfSeries.class, "series_position");
}
