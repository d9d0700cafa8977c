package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * Stand-in for part of DBFlow 4 (not served): only the members the app calls; SQL for Android's
 * SQLiteDatabase with values bound as parameters.
 */
public class Method extends Property<Object> {
    private Method(String function, IProperty property) {
        super(null, NameAlias.raw(function + "(" + property.getNameAlias().getFullName() + ")"));
    }

    public static Method max(IProperty property) {
        return new Method("MAX", property);
    }
}
