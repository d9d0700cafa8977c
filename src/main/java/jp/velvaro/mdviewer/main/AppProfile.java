/*
 * Backs MDCMSProfile's storage with a private SharedPreferences file named after the package plus
 * _profile. Keys and values both pass through AppCipher, so read must encode the key the same way
 * write did to find the entry.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.SharedPreferences;

import jp.velvaro.mdcms.MDCMSProfile;

public class AppProfile implements MDCMSProfile.Storage {

    private SharedPreferences preferences;
    private AppCipher cipher = new AppCipher();

    public AppProfile(Context context) {
        String name = context.getPackageName() + "_profile";
        this.preferences = context.getSharedPreferences(
            name,
            Context.MODE_PRIVATE);
    }

    @Override
    public void write(String key, byte[] value) {
        // commit writes synchronously before returning.
        preferences.edit()
            .putString(
                cipher.encryptString(key),
                cipher.encrypt(value))
            .commit();
    }

    @Override
    public byte[] read(String key) {
        return cipher.decrypt(preferences.getString(
            cipher.encryptString(key),
            null));
    }

}
