package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

import jp.velvaro.mdviewer.main.AppCipher;

/**
 * A user book's content key and expiry, both stored encrypted.
 */
@Table(database = AppDatabase.class)
public class Right extends BaseModel {
    @PrimaryKey(autoincrement = true)
    @Column(name = "right_id")
    long id;

    @Column(name = "user_book_id")
    long userBookId;

    /** The content key, encrypted with the app's cipher; null for none. */
    @Column(name = "key")
    String key;

    /** The expiry, yyyyMMddHHmmss in Tokyo time, encrypted with the content key (DB.parseDate). */
    @Column(name = "expiration")
    String expiration;

    /**
     * @param data the content key, or null
     * @param xml  the expiry as yyyyMMddHHmmss in Tokyo time, or null for none
     */
    public static Right create(byte[] data, String xml, UserBook userBook) {
        AppCipher cipher = new AppCipher();
        Right right = new Right();
        right.userBookId = userBook.getId();
        right.key = data == null ? null : cipher.encrypt(data);
        right.expiration = xml == null ? null : (data == null ? cipher : new AppCipher(data)).encryptString(xml);
        right.save();
        return right;
    }

    public String getKey() {
        return key;
    }

    public byte[] getKeyBytes() {
        return new AppCipher().decrypt(key);
    }
}
