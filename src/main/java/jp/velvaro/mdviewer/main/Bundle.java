/*
 * Keeps the books shipped in the app assets available at runtime. copyBundleIfNeeded reads the
 * permit list in Bundle/Bundle.json. If any permit has no same-named entry in the books directory,
 * it copies every file under Bundle/Contents there through copyAssetBundleToLocal, copyAsset and
 * copyStream. unregisterBundleBooks reads the same list and writes each permit to DB, and
 * removeOrphanBooks drops database entries whose files are gone. Errors are logged to Crashlytics
 * instead of being thrown.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.app.FirebaseCrashlyticsManager;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.unizon.storage.Storage;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Bundle {

    /**
     * Any missing permit, an empty books directory or an exception while checking sets ok to
     * false, and then the whole bundle is copied, not only the missing book. Example: Bundle.json
     * lists permits A and B and the directory holds only A; B is not found, the loop stops and all
     * contents are copied again.
     */
    public static void copyBundleIfNeeded(final Context context) {
        InputStreamReader assetsReader;

        try {
            assetsReader = new InputStreamReader(context.getAssets().open("Bundle/Bundle.json"));
        }catch (IOException e){
            FirebaseCrashlyticsManager.logMessage(e.getMessage());
            return;
        }

        Book[] books = new Gson().fromJson(assetsReader, Book[].class);
        IOUtils.closeQuietly(assetsReader);
        boolean ok = true;

        for (Book book : books) {
            if (book == null) {
                continue;
            }
            try {
                // The directory is listed again for each book. File.list returns null when the
                // path is not a readable directory, and reading its length then throws; the catch
                // below turns that into ok = false.
                String[] files = AppFile.getBooksDir(AppConfig.getInstance(context).getStorage()).list();
                boolean found = false;

                // An empty directory means nothing was copied yet, so the other books need no
                // check.
                if (files.length == 0) {
                    ok = false;
                    break;
                }

                for (String file : files) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("copyBundle Check file:").append(file).append(" eq ").append(book.permit.permit_id);
                    if (file.equals(book.permit.permit_id)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    ok = false;
                    break;
                }
            } catch (Exception e) {
                ok = false;
                FirebaseCrashlyticsManager.logMessage(e.getMessage());
                continue;
            }
        }
        if (!ok) {
            Bundle.copyAssetBundleToLocal(context);
        }
    }

    /**
     * Parses the same asset list. For each non-null book it stores the permit with DB.addPermit
     * and passes that call's result to DB.addRight. A DecoderException is logged and the loop
     * moves on to the next book.
     */
    public static void unregisterBundleBooks(final Context context) {
        InputStreamReader assetsReader;

        try {
            assetsReader = new InputStreamReader(context.getAssets().open("Bundle/Bundle.json"));
        }catch (IOException e){
            FirebaseCrashlyticsManager.logMessage(e.getMessage());
            return;
        }

        Book[] books = new Gson().fromJson(assetsReader, Book[].class);
        IOUtils.closeQuietly(assetsReader);

        for (Book book : books) {
            if (book == null) {
                continue;
            }
            try {
                DB.addRight(Hex.decodeHex("".toCharArray()), null, DB.addPermit(book.permit));
            } catch (DecoderException e) {
                FirebaseCrashlyticsManager.logMessage(e.getMessage());
            }
        }
    }

    /**
     * Drops each user book whose path is absolute but no longer exists on disk; entries with
     * relative paths are always kept.
     */
    public static void removeOrphanBooks() {
        for (UserBook book : DB.getUserBooks()) {
            if (AppFile.isAbsolute(book.getPath()) && !AppFile.exists(book.getPath())) {
                DB.removeUserBook(book);
            }
        }
    }

    /**
     * Gson target for one Bundle.json element; only the object under the permit key is read.
     */
    static class Book {
        @SerializedName("permit")
        MDCMSPermit permit;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes each read filled.
     * Neither stream is closed here.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int count;

        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }

    private static boolean copyAssetBundleToLocal (final Context context) {
        try{
            AssetManager      assetManager = context.getAssets();

            Storage    storage      = AppConfig.getInstance(context).getStorage();
            String[]   assetFiles   = assetManager.list("Bundle/Contents");
            String     targetPath   = AppFile.getBooksDir(storage).getPath();
            File       targetDir    = new File(targetPath);

            if(!targetDir.exists()){
                FileUtils.forceMkdir(targetDir);
            }

            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append("copyAssetBundleToLocal toPath:").append(targetPath);

            boolean ok = true;
            for (String file : assetFiles) {
                StringBuilder builder = new StringBuilder();
                builder.append("copyAssetBundleToLocal file:").append(file);

                // The &= operator does not short-circuit, so copyAsset still runs for every later
                // file after one copy fails; ok only records that some copy failed.
                ok &= copyAsset(assetManager, "Bundle/Contents/" + file, targetPath + "/" + file);
            }

            return ok;

        }catch (Exception e){
            FirebaseCrashlyticsManager.logMessage(e.getMessage());
            return false;
        }
    }

    private static boolean copyAsset(final AssetManager assetManager, String fromPath, String toPath) {
        try {
            InputStream inputStream = assetManager.open(fromPath);

            File file = new File(toPath);
            file.createNewFile();

            // FileOutputStream truncates an existing file, so a stale copy is overwritten rather
            // than appended to.
            OutputStream outputStream = new FileOutputStream(toPath);
            copyStream(inputStream, outputStream);
            inputStream.close();
            outputStream.flush();
            outputStream.close();

            return true;
        } catch (Exception e) {
            FirebaseCrashlyticsManager.logMessage(e.getMessage());
            return false;
        }
    }
}
