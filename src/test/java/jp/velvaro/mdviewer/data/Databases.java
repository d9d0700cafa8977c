package jp.velvaro.mdviewer.data;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test helper: the app's database as a new install has it. Robolectric keeps static state between
 * tests, so DB's current user is forgotten before DB.init runs again on this test's files.
 */
public final class Databases {
    public static void fresh(String userId) throws Exception {
        Field currentUser = DB.class.getDeclaredField("currentUser");
        currentUser.setAccessible(true);
        currentUser.set(null, null);
        DB.init(RuntimeEnvironment.getApplication(), userId);
    }
}
