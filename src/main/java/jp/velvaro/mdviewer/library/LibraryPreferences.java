/*
 * Wraps the private "mdb_library" preference file that holds the library screen's settings.
 * Getters fall back to defaults: shelf id 0, both flags false, sort index 0. Each setter writes
 * one key and saves it with apply, which writes to disk asynchronously.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.SharedPreferences;

public class LibraryPreferences {
    private static final int MODE = Context.MODE_PRIVATE;
    private static final String NAME = "mdb_library";
    private SharedPreferences preferences;
    private static final String KEY_LAST_SHELF_ID = "last_shelf_id";
    private static final String KEY_TITLE_MODE = "title_mode";
    private static final String KEY_LIST_LAYOUT = "list_layout";
    private static final String KEY_SORT_TYPE = "sort_type";
    LibraryPreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, MODE);
    }
    long getLastShelfId() {
        // The default 0 matches no real shelf, so LibraryData resolves it to the first shelf.
        return preferences.getLong(KEY_LAST_SHELF_ID, 0);
    }
    boolean isTitleMode() {
        return preferences.getBoolean(KEY_TITLE_MODE, false);

    }
    boolean isListLayout() {
        return preferences.getBoolean(KEY_LIST_LAYOUT, false);
    }
    int getSortType() {
        // This is read back as a DB.SortType ordinal, so only indices that setSortType stored from
        // the sort menu belong here.
        return preferences.getInt(KEY_SORT_TYPE, 0);
    }
    void setLastShelfId(long id) {
        preferences.edit().putLong(KEY_LAST_SHELF_ID, id).apply();
    }
    void setTitleMode(boolean titleMode) {
        preferences.edit().putBoolean(KEY_TITLE_MODE, titleMode).apply();
    }
    void setListLayout(boolean listLayout) {
        preferences.edit().putBoolean(KEY_LIST_LAYOUT, listLayout).apply();
    }
    void setSortType(int sortType) {
        preferences.edit().putInt(KEY_SORT_TYPE, sortType).apply();
    }
}
