package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/* Stand-in for part of DBFlow 4 (not served): only what the app calls, building SQL for Android's SQLiteDatabase with values bound as parameters. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Database {
    String name(); int version(); boolean foreignKeyConstraintsEnforced() default false;
}
