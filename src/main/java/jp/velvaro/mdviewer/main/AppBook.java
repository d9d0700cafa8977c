/*
 * Represents one book for the viewer by pairing a download permit with the user's stored copy when
 * one exists. From a stored copy the permit is rebuilt from its permit key and the book and series
 * names; from a permit the stored copy is looked up by the same key. getPermitKey joins service id
 * and permit id and is the key shared with the downloader, the file helpers and the database.
 * Status, file removal and reader opening each branch first on an empty service id, which counts
 * as complete and skips file deletion.
 */
package jp.velvaro.mdviewer.main;

import androidx.annotation.NonNull;

import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdcms.result.MDCMSDownloadResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.app.FirebaseCrashlyticsManager;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Book;
import jp.velvaro.mdviewer.data.model.Right;
import jp.velvaro.mdviewer.data.model.Series;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.unizon.contentsdownloader.ContentDownloadTask;
import jp.unizon.contentsdownloader.ContentsDownloader;

import org.apache.commons.codec.binary.Hex;

public class AppBook {

    /**
     * NONE has no task and no usable file, DOWNLOAD has a task, COMPLETE has usable content;
     * getStatus sets the order of checks.
     */
    public enum Status { NONE, DOWNLOAD, COMPLETE }


    /* ************************************************************
     * インスタンス変数
     * ************************************************************/

    MDCMSPermit permit;

    /**
     * Read only by decryptCryptKey, which needs it non-null.
     */
    MDCMSDownloadResult downloadResult;

    /**
     * May be null when no stored copy matches the permit key; every method reading it checks for
     * null first.
     */
    UserBook userBook;


    /* ************************************************************
     * コンストラクタ
     * ************************************************************/

    /**
     * 購入済みの蔵書からインスタンスを生成する場合のコンストラクタ
     *
     * @param userBook 購入済みの蔵書
     */
    public AppBook(@NonNull UserBook userBook) {
        this.userBook = userBook;
        permit = new MDCMSPermit();

        // The key must be service id, slash, permit id with a non-empty permit id, or permitKey[1]
        // is out of range; svc/123 gives service id svc and permit id 123, and /123 gives an empty
        // service id.
        String[] permitKey = userBook.getPermitKey().split("/");

        permit.permit_id = permitKey[1];
        permit.service_id = permitKey[0];

        // Without a book or series the permit keeps only its ids, leaving the later names and type
        // unset.
        Book book = userBook.getBook();
        if (book == null)
            return;

        permit.permit_name = book.name;

        Series series = book.getSeries();
        if (series == null)
            return;

        permit.title_name = series.name;
        // Marked as a product only when both book and series are present.
        permit.permit_type = MDCMSPermit.Type.Product;
    }

    /**
     * ダウンロード権情報からインスタンスを生成する場合のコンストラクタ.
     *
     * @param permit ダウンロード権情報
     */
    public AppBook(@NonNull MDCMSPermit permit) {
        this.permit = permit;
        // Looks up the stored copy by the key rebuilt from this permit; the result may be null.
        userBook = DB.getUserBook(getPermitKey());
    }


    /* ************************************************************
     * インスタンスメソッド
     * ************************************************************/

    public ContentReader openContentReader() throws IOException {
        // Fetches a fresh copy by id rather than using the cached field; getUserBookId gives 0
        // when there is no stored copy.
        UserBook userBook = UserBook.findById(getUserBookId());
        // Stays null with no stored copy or no right, and is passed to the reader as is.
        byte[] rightKey = null;
        if (null != userBook) {
            Right right = userBook.getRight();
            rightKey = right == null ? null : right.getKeyBytes();
            // With an empty service id and no local file, content is read from the URI for the
            // stored copy's permit key instead.
            if (isServiceIdEmpty()) {
                File f = AppFile.getContentFile(getPermitKey());
                if (!f.exists()) {
                    return ContentReaderFactory.createReader(AppFile.getContentUri(userBook.getPermitKey()), rightKey);
                }
            }
        }
        // Otherwise reads the downloaded file, or the same path with .tmp appended when it is
        // absent; that second path is not checked for existence.
        File rightPath = AppFile.getContentFile(getPermitKey());
        if (!rightPath.exists()) {
            rightPath = new File(rightPath.getPath() + ".tmp");
        }
        return ContentReaderFactory.createReader(rightPath.toURI(), rightKey);
    }

    public void removeDownload(boolean saveThumbnail) {
        // Any download task for this key is cancelled before files are deleted.
        ContentDownloadTask task = getDownloadTask();
        if (task != null)
            task.cancel();

        //サービスIDが空の場合、ココで終了する
        if (isServiceIdEmpty())
            return;

        //ダウンロード済みコンテンツを削除
        ContentsDownloader.getTempFile(AppFile.getContentFile(getPermitKey())).delete();
        //コンテンツに関連するファイルを削除する
        AppFile.deleteContentFiles(getPermitKey());

        // Unless saveThumbnail is set, the thumbnail's cached image is invalidated in Picasso.
        if (!saveThumbnail) {
            Picasso.with(null).invalidate(AppFile.getThumbnail(getPermitKey()));
        }
    }

    /**
     * 購入済みの蔵書を再取得する
     *
     * @return 購入済み蔵書ではない場合にはnullが返される。そうでない場合、再取得した購入済み蔵書から生成したAppBook
     */
    public AppBook refresh(boolean networkAccess) {
        // Null both for a book without a stored copy and when reload returns null; networkAccess
        // is passed through to reload.
        if (userBook == null) {
            return null;
        }

        UserBook reloaded = userBook.reload(networkAccess);
        if (reloaded == null) {
            return null;
        } else {
            return new AppBook(reloaded);
        }
    }


    /**
     * Inverse of the split in the UserBook constructor: service id svc and permit id 123 give
     * svc/123.
     */
    public String getPermitKey() {
        return permit.service_id + "/" + permit.permit_id;
    }

    /**
     * Prefers permit data: title and name joined by a space, or the name alone when the title is
     * null; uses the book name only when permit is null and both book and series exist.
     */
    public String getDisplayTitle() {
        if (permit != null) {
            if (permit.title_name == null) {
                return String.format("%s", permit.permit_name);
            } else {
                return String.format("%s %s", permit.title_name, permit.permit_name);
            }
        }
        if (userBook != null) {
            Book book = userBook.getBook();
            Series series = book == null ? null : book.getSeries();
            if (book != null && series != null) {
                return String.format("%s", book.name);
            }
        }
        return null;
    }

    /**
     * Three outcomes: an empty string for an empty service id or a sample, the right's key when
     * the stored copy has a right, otherwise null.
     */
    String getRightKey () {
        if (isServiceIdEmpty() || isSample())
            return "";

        if (userBook != null) {
            Right right = userBook.getRight();
            if (right != null) {
                return right.getKey();
            }
        }
        return null;
    }

    /**
     * Decrypts the hex crypt_key from the download result and returns 16 bytes of it as the
     * content key, or null when the key is missing, empty or fails to decrypt.
     */
    public byte[] decryptCryptKey() {
        if (null == downloadResult.crypt_key || 0 >= downloadResult.crypt_key.length()) {
            return null;
        }

        try {
            String baseKey = "REPLACE_WITH_32_BYTE_AES_KEY_000";
            SecretKeySpec ks = new SecretKeySpec(baseKey.getBytes(Charset.forName("US-ASCII")), "AES");

            // In CBC decryption the IV changes only the first 16-byte block, so a random IV leaves
            // bytes 16 to 31 intact; that is why the first block is skipped below.
            byte[] iv = SecureRandom.getSeed(16);
            IvParameterSpec spec = new IvParameterSpec(iv);
            // Non-hex text or a length that is not a multiple of 16 makes decodeHex or doFinal
            // throw; the message is logged and null returned.
            Cipher desCipher = Cipher.getInstance("AES/CBC/NoPadding");
            desCipher.init(Cipher.DECRYPT_MODE, ks, spec);
            byte[] retKey = Hex.decodeHex(downloadResult.crypt_key.toCharArray());
            byte[] decrypted = desCipher.doFinal(retKey);
            // 先頭16バイトを読み飛ばし、続く16バイトを鍵とする
            byte[] realKeyResult = Arrays.copyOfRange(decrypted, 16, 32);
            // For a 32-byte input this is bytes 16 to 31.
            return realKeyResult;
        } catch (Exception ex) {
            FirebaseCrashlyticsManager.logMessage(ex.getMessage());
            return null;
        }
    }


    /**
     * タイトル名と本の名前のフル表示
     *
     * タイトル名が存在しない場合、本の名前だけを返す
     * 蔵書から取得できない場合には、Permitの情報から作成する
     */
    public String getFullTitle() {
        // Unlike getDisplayTitle, stored book and series names take precedence; permit data is
        // used only when they are unavailable.
        if(userBook != null) {
            Book book = userBook.getBook();
            Series series = book == null ? null : book.getSeries();
            if(book != null && series != null) {
                if (series.name == null) {
                    return book.name;
                } else {
                    return String.format("%s %s", series.name, book.name);
                }
            }
        }
        if(permit != null){
            return String.format("%s %s", permit.title_name, permit.permit_name);
        }
        return null;
    }

    /**
     * The previous (-1) or next (1) volume of this book's series that the user holds; null when
     * there is none.
     */
    public AppBook getVolume(int step) {
        // Built through the UserBook constructor, so its permit comes from that volume's permit
        // key.
        UserBook volume = userBook == null ? null : userBook.getVolume(step);
        return volume == null ? null : new AppBook(volume);
    }

    /**
     * Checks run in order: empty service id, a downloaded sample, a downloaded file whose stored
     * copy has a right, then a task. A downloaded non-sample without a right is therefore DOWNLOAD
     * if a task exists, else NONE.
     */
    public Status getStatus() {
        //サービスIDが空の場合、完了扱いとなる
        if (isServiceIdEmpty()) {
            return Status.COMPLETE;
        }

        ContentDownloadTask task = ContentsDownloader.getInstance().getTask(getPermitKey());
        // Counts as downloaded only when the content path is an existing regular file; the .tmp
        // path used by openContentReader does not count.
        boolean isDownloaded = AppFile.getContentFile(getPermitKey()).isFile();

        if (isSample() && isDownloaded)
            return Status.COMPLETE;
        else if (isDownloaded && this.userBook != null && this.userBook.getRight() != null)
            return Status.COMPLETE;
        else if (task != null)
            return Status.DOWNLOAD;
        else
            return Status.NONE;
    }

    /**
     * UserBookのidを取得.
     *
     * @return 存在しない場合には0
     */
    public long getUserBookId() {
        return userBook == null ? 0 : userBook.getId();
    }

    public boolean isServiceIdEmpty() {
        return Strings.isNullOrEmpty(permit.service_id);
    }

    /**
     * Decided by the permit id suffix alone, case-sensitive: 123.pdf matches, 123.PDF does not.
     */
    public boolean isPdf() {
        return permit.permit_id.endsWith(".pdf");
    }

    public boolean isSample() {
        return permit.permit_type == MDCMSPermit.Type.Sample;
    }


    /**
     * Keyed by getPermitKey, the same key getStatus uses.
     */
    public ContentDownloadTask getDownloadTask() {
        return ContentsDownloader.getInstance().getTask(getPermitKey());
    }

    @Override
    public String toString() {
        if(permit != null) {
            return String.format("AppBook name = %s %s, titleid = %s, permitid = %s, serviceid = %s", permit.title_name, permit.permit_name, permit.title_id, permit.permit_id, permit.service_id);
        }
        return "AppBook null";
    }
}
