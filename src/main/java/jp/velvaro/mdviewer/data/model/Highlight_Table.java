package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * The columns of Highlight, as DBFlow would generate them.
 */
public final class Highlight_Table {
    public static final Property<Long> userBookId = new Property<>(Highlight.class, "user_book_id");
}
