package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * The columns of Author, as DBFlow would generate them.
 */
public final class Author_Table {
    public static final Property<String> authorId = new Property<>(Author.class, "author_id");
    public static final Property<String> name = new Property<>(Author.class, "author_name");
    public static final Property<String> reading = new Property<>(Author.class, "author_reading");
}
