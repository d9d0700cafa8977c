/*
 * Encrypts and decrypts bytes, strings and serialized objects with AES/CBC/PKCS5Padding, passing
 * ciphertext around as Base64 text. initialize must run first: it loads or creates the IV kept in
 * the default shared preferences and derives the default key as an MD5 digest of device
 * identifiers and the package name. Both live in static fields shared by every instance. Cipher
 * failures, including use before initialize, come back as null rather than as exceptions.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppCipher {

    /**
     * Appended last to the key digest input.
     */
    private static byte[] salt = new byte[] {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * A 16-byte MD5 digest, so the default cipher is AES-128; null until initialize succeeds.
     */
    private static byte[] key;

    /**
     * One IV for every encryption, persisted so ciphertext stored earlier still decrypts after a
     * restart.
     */
    private static byte[] iv;

    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;
    /**
     * One Cipher per instance, re-initialised on each call, so an instance should not be used from
     * two threads at once.
     */
    private Cipher cipher;

    public AppCipher() {
        this(key);
    }

    /**
     * A null key2 falls back to the static default key; any setup error is swallowed and leaves
     * fields null, after which crypt returns null.
     */
    public AppCipher(byte[] key2) {
        try {
            keySpec = new SecretKeySpec(key2 == null ? key : key2, "AES");
            ivSpec = new IvParameterSpec(iv);
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception ex) {
        }
    }

    /**
     * Null in gives null out; a cipher error, wrong key or bad padding also gives null.
     */
    private byte[] crypt(byte[] data, boolean encrypt) {
        if (data == null) {
            return null;
        }
        try {
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            // Re-initialising per call lets one instance alternate between encrypting and
            // decrypting.
            cipher.init(mode, keySpec, ivSpec);
            return cipher.doFinal(data);
        } catch (Exception ex) {
            return null;
        }
    }

    public byte[] decrypt(String text) {
        return crypt(decodeBase64(text), false);
    }

    /**
     * Deserializes whatever object the decrypted bytes hold; a null or undecryptable text gives
     * null.
     */
    public Object decryptObject(String text) {
        if(text == null){
            return null;
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(decrypt(text));
            ObjectInputStream o = new ObjectInputStream(in);
            return o.readObject();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Decodes with the platform default charset, matching encryptString.
     */
    public String decryptString(String text) {
        byte[] buff = decrypt(text);
        return buff == null ? null : new String(buff);
    }

    public String encrypt(byte[] data) {
        return encodeBase64(crypt(data, true));
    }

    public String encryptObject(Serializable object) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream o = new ObjectOutputStream(out);
            o.writeObject(object);
            // Closing flushes the object stream before the bytes are taken; any serialization
            // error yields null.
            o.close();
            return encrypt(out.toByteArray());
        } catch (Exception ex) {
            return null;
        }
    }

    public String encryptString(String value) {
        return value == null ? null : encrypt(value.getBytes());
    }

    private static byte[] decodeBase64(String text) {
        return (text == null) ? null : Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * Output has no padding characters and no line breaks.
     */
    private static String encodeBase64(byte[] buff) {
        return buff == null ? null : Base64.encodeToString(buff, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Must run before any default-key or IV use.
     */
    public static void initialize(Context context) {
        // SharedPreferencesからIVを得る
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        iv = decodeBase64(pref.getString("IV", null));

        // SharedPreferencesにIVがなかったら生成して保存
        if (iv == null || iv.length != 16) {
            // A missing or wrongly sized stored IV is replaced, after which data encrypted under
            // the old IV no longer decrypts to its original bytes.
            iv = SecureRandom.getSeed(16);
            pref.edit().putString("IV", encodeBase64(iv)).apply();
        }

        // AESで使用するキーを生成
        try {
            // Inputs are separated by zero bytes, and a null serial or Android id is skipped while
            // its separator still marks its place.
            MessageDigest md = MessageDigest.getInstance("MD5");
            String str = Build.SERIAL;
            if (str != null) {
                md.update(str.toUpperCase().getBytes());
            }
            md.update((byte) 0);
            str = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (str != null) {
                md.update(str.getBytes("UTF-8"));
            }
            md.update((byte) 0);
            md.update(context.getPackageName().getBytes());
            md.update((byte) 0);
            md.update(salt);
            // MD5 yields 16 bytes, an AES-128 key; a failure leaves key unchanged, null on a first
            // run.
            key = md.digest();
        } catch (Exception ex) {
        }

    }

}
