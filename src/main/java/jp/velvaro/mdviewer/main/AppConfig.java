/*
 * Keeps app settings in the private shared preferences file app, created once per process from the
 * first caller's application context. Some values are read into fields at construction and written
 * through by their setters; others are read from preferences on every call. The storage choice is
 * stored as an index into Storage.getStorageList, with a default used when that index is absent or
 * out of range.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.List;

import jp.velvaro.mdcms.MDCMSProfile;
import jp.unizon.storage.Storage;

/**
 * アプリ固有の設定を保持するSingletonクラス
 */
public class AppConfig {
    /**
     * Created on the first getInstance; contexts passed in later are ignored.
     */
    private static AppConfig instance;

    private Context context;
    private SharedPreferences preferences;

    private boolean agreedTermsOfUse;
    private boolean needShowLoggedOut;
    private Storage storage;

    /**
     * Cached copy of LAST_DOWNLOAD_SAMPLE_BOOK_ID; null when none has been saved.
     */
    private String lastDownloadSampleBookId;

    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }

    private AppConfig(Context context) {
        // The application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
        this.preferences = context.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);

        // 同意状態を格納とStorage情報を格納
        this.agreedTermsOfUse = preferences.getBoolean("AGREE_TERMS_OF_USE", false);
        this.needShowLoggedOut = preferences.getBoolean("NEED_SHOW_LOGGED_OUT", false);
        // -1 when never saved, which fails the range check below.
        int storageIndex = preferences.getInt("STORAGE_INDEX", -1);
        List<Storage> storageList = Storage.getStorageList(context);
        // With three storages a stored index of 5 falls back to index 1, and 1 is saved; with one
        // storage it falls back to 0. An empty list makes get(0) throw.
        if (0 <= storageIndex && storageIndex < storageList.size()) {
            // 格納されているIndexからStorageを取得
            this.storage = storageList.get(storageIndex);
        } else {
            // 取得できない場合は、2番目（なければ1番目）のStorageを格納
            storageIndex = 1 < storageList.size() ? 1 : 0;
            this.storage = storageList.get(storageIndex);
            preferences.edit().putInt("STORAGE_INDEX", storageIndex).apply();
        }
        lastDownloadSampleBookId = preferences.getString("LAST_DOWNLOAD_SAMPLE_BOOK_ID", null);
    }

    public String getLastDownloadSampleBookId() {
        return lastDownloadSampleBookId;
    }

    public Date getLastPurchaseDate() {
        // Stored per account under a key ending in the account digest; 0, the epoch, when never
        // set for that account.
        return new Date(preferences.getLong("LAST_PURCHASE_DATE." + MDCMSProfile.getInstance(context).getAccountDigest(), 0));
    }

    public boolean isNoSchemeLaunched() {
        return preferences.getBoolean("NO_SCHEME_LAUNCHED", false);
    }

    public Storage getStorage() {
        return storage;
    }

    /**
     * Read from preferences on each call rather than cached.
     */
    public boolean isSyncAutomatic() {
        return preferences.getBoolean("SYNC_AUTOMATIC", false);
    }

    /**
     * Cached at construction and kept in step by setNeedShowLoggedOut.
     */
    public boolean isNeedShowLoggedOut() {
        return needShowLoggedOut;
    }

    public void setAgreedTermsOfUse(boolean agreedTermsOfUse) {
        this.agreedTermsOfUse = agreedTermsOfUse;
        this.preferences.edit().putBoolean("AGREE_TERMS_OF_USE", agreedTermsOfUse).apply();
    }

    public void setLastDownloadSampleBookId(String lastDownloadSampleBookId) {
        this.lastDownloadSampleBookId = lastDownloadSampleBookId;
        this.preferences.edit().putString("LAST_DOWNLOAD_SAMPLE_BOOK_ID", lastDownloadSampleBookId).apply();
    }

    public void setLastPurchaseDate(Date lastPurchaseDate) {
        // The date must be non-null; it is stored as milliseconds under the current account's key.
        this.preferences.edit().putLong("LAST_PURCHASE_DATE." + MDCMSProfile.getInstance(context).getAccountDigest(), lastPurchaseDate.getTime()).apply();
    }

    public void setNeedShowLoggedOut(boolean loggedOut) {
        this.needShowLoggedOut = loggedOut;
        this.preferences.edit().putBoolean("NEED_SHOW_LOGGED_OUT", loggedOut).apply();
    }

    public void setNoSchemeLaunched(boolean value) {
        this.preferences.edit().putBoolean("NO_SCHEME_LAUNCHED", value).apply();
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
        // Stores the storage's index in the current list; a storage not in the list stores -1,
        // which the constructor replaces with the default the next time it runs.
        this.preferences.edit().putInt("STORAGE_INDEX", Storage.getStorageList(context).indexOf(storage)).apply();
    }

    public void setSyncAutomatic(boolean value) {
        this.preferences.edit().putBoolean("SYNC_AUTOMATIC", value).apply();
    }

}
