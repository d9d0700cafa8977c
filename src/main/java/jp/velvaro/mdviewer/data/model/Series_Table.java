package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * The columns of Series, as DBFlow would generate them.
 */
public final class Series_Table {
    public static final Property<String> seriesId = new Property<>(Series.class, "series_id");
    public static final Property<String> name = new Property<>(Series.class, "series_name");
    public static final Property<String> reading = new Property<>(Series.class, "series_reading");
}
