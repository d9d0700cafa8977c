package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * The columns of User, as DBFlow would generate them.
 */
public final class User_Table {
    public static final Property<String> userId = new Property<>(User.class, "user_id");
}
