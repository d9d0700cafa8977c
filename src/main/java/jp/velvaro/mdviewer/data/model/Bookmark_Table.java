package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * The columns of Bookmark, as DBFlow would generate them.
 */
public final class Bookmark_Table {
    public static final Property<Long> userBookId = new Property<>(Bookmark.class, "user_book_id");
}
