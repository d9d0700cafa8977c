package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * The columns of Right, as DBFlow would generate them.
 */
public final class Right_Table {
    public static final Property<Long> userBookId = new Property<>(Right.class, "user_book_id");
}
