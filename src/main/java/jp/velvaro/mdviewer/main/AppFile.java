/*
 * Static helpers that locate book files, bundled assets and thumbnails. init must run first,
 * because every lookup uses the stored context. In exists and getThumbnailUri, a path starting
 * with a slash is looked up under the Bundle folders of the assets. Any other value names a
 * downloaded file in the Books folder of the configured storage, or an image served by
 * MDCMSClient.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.value.MDCMSValueImageType;
import jp.velvaro.mdviewer.app.FirebaseCrashlyticsManager;
import jp.unizon.storage.Storage;

public class AppFile {

    private static Context context;

    /**
     * Returns null after logging the error when the asset cannot be opened; callers own the stream
     * and must close it.
     */
    public static InputStream openAsset(String path) {
        try {
            return context.getAssets().open("Bundle/Contents" + path);
        } catch (IOException e) {
            FirebaseCrashlyticsManager.logMessage(e.getMessage());
        }
        return null;
    }

    /**
     * Uses only the storage chosen in AppConfig, unlike deleteBook, which clears every storage.
     */
    public static File getBookFile(String fileName) {
        return AppConfig.getInstance(context)
            .getStorage()
            .getFile("Books", fileName);
    }

    /** The book file of a permit key; the same as getBookFile. */
    public static File getContentFile(String key) {
        return getBookFile(key);
    }

    /** Where a bundled book's package lies among the assets. */
    public static java.net.URI getContentUri(String key) {
        return java.net.URI.create("file:///android_asset/Bundle/Contents" + key);
    }

    /** Deletes the book file of a permit key, whole or partly downloaded. */
    public static void deleteContentFiles(String key) {
        File file = getContentFile(key);
        file.delete();
        new File(file.getPath() + ".tmp").delete();
    }

    /** The thumbnail that the shelves load; the same as getThumbnailUri. */
    public static Uri getThumbnail(String key) {
        return getThumbnailUri(key);
    }

    public static File getBooksDir(Storage storage) {
        return storage.getFile("Books");
    }

    public static void deleteBook(String fileName) {
        for (Storage storage : Storage.getStorages(context)) {
            storage.getFile("Books", fileName)
                .delete();
        }
    }

    public static boolean exists(String path) {
        if (!isAbsolute(path)) {
            return getBookFile(path).exists();
        } else {
            // Opening the asset is the existence test, and the stream is closed straight away.
            InputStream is = openAsset(path);
            boolean exists = is != null;
            if (exists) {
                try {
                    is.close();
                } catch (IOException e) {
                    FirebaseCrashlyticsManager.logMessage(e.getMessage());
                }
            }
            return exists;
        }
    }

    public static void init(Context context) {
        AppFile.context = context;
    }

    public static boolean isAbsolute(String thumb) {
        return thumb.startsWith("/");
    }

    public static Uri getThumbnailUri(String imagePath) {
        if (isAbsolute(imagePath)) {
            return Uri.parse("file:///android_asset/Bundle/Thumbnails" + imagePath);
        } else {
            // A relative path must hold at least one slash. For example, 123/456 becomes
            // getImageUrl("123", "456", Permit), and any further segments are ignored.
            String[] paths = imagePath.split("/");
            return Uri.parse(MDCMSClient.getImageUrl(paths[0], paths[1], MDCMSValueImageType.Permit));
        }
    }

}
