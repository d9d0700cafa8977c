package com.raizlabs.android.dbflow.annotation;

/* Stand-in for part of DBFlow 4 (not served): what a foreign key does when its row is deleted. */
public enum ForeignKeyAction {
    CASCADE
}
