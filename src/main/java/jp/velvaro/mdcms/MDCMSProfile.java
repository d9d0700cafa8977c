/*
 * Holds the app user's profile as a single process-wide instance: the account, an assertion id, a
 * per-install device code and a need-update flag. Values are saved through a pluggable Storage as
 * UTF-8 bytes, so setStorage has to be called before the first getInstance, because the
 * constructor reads the saved values. Changes to the account and to the need-update flag are
 * posted on the profile's own EventBus. Other classes in the package write the account and the
 * assertion id through the package-private setters.
 */
package jp.velvaro.mdcms;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

import jp.velvaro.mdcms.event.MDCMSProfileLoginEvent;
import jp.velvaro.mdcms.event.MDCMSProfileNeedUpdateEvent;

import org.greenrobot.eventbus.EventBus;

public class MDCMSProfile {
    /**
     * A key/value byte store supplied by the app. A read that returns null or throws makes
     * readStoredString fall back to its default value.
     */
    public interface Storage {
        byte[] read(String key);

        void write(String key, byte[] value);
    }

    /**
     * Built once when the class loads, from the SDK level and the device model. For SDK 33 it
     * reads "CMS/1.0 Android33(", then the model, then ")".
     */
    public static final String userAgent = String.format(Locale.ROOT, "CMS/1.0 Android%d(%s)",
            Build.VERSION.SDK_INT, Build.MODEL
    );
    private static Storage storage;
    private static MDCMSProfile instance;
    private Context context;
    private String assertionId, account;
    private boolean needUpdate, unsupportedDevice;
    private String deviceCode, deviceName;
    private EventBus eventBus;

    /**
     * The context is used only on the call that creates the instance. Later calls ignore their
     * argument and return the same profile.
     */
    public static MDCMSProfile getInstance(Context context) {
        if (instance == null) {
            instance = new MDCMSProfile(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 保存先を設定する。
     *
     * @param storage 保存先
     */
    public static void setStorage(Storage storage) {
        MDCMSProfile.storage = storage;
    }

    /**
     * Any exception gives the default value: an unset storage, a null byte array from read, or a
     * decoding failure.
     */
    private static String readStoredString(String id, String defaultValue) {
        try {
            return new String(storage.read(id), "UTF-8");
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A null value reaches storage as a null byte array. Errors are swallowed, so a failed write
     * leaves only the in-memory value changed.
     */
    private static void writeStoredString(String id, String value) {
        try {
            storage.write(id, value == null ? null : value.getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }

    /**
     * Instanciate.
     *
     * @param context      context
     */
    private MDCMSProfile(Context context) {
        this.context = context.getApplicationContext();
        this.assertionId = readStoredString("MDCMSProfileAssertionId", null);
        this.account = readStoredString("MDCMSProfileAccount", null);
        this.needUpdate = false;
        this.unsupportedDevice = false;
        // The device code is created on first launch and saved, so later launches reuse it until
        // storage loses the key.
        this.deviceCode = readStoredString("MDCMSProfileDeviceCode", null);
        this.deviceName = Build.MODEL;

        if (this.deviceCode == null) {
            this.deviceCode = UUID.randomUUID().toString();
            writeStoredString("MDCMSProfileDeviceCode", this.deviceCode);
        }

        eventBus = new EventBus();

        // The account and the assertion id appear only as "<hidden>" in this log line.
        System.out.println(toString());
    }

    /**
     * Clears both values in storage. If an account was set, this also posts a login event, from
     * setAccount.
     */
    public void reset() {
        setAssertionId(null);
        setAccount(null);
    }

    public String getAccount() {
        return account;
    }

    /**
     * Returns the SHA-256 hex of the account followed by the device code. The same account
     * therefore gives different digests on different installs. A null or empty account gives null.
     */
    public String getAccountDigest() {
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        CharSequence combined = TextUtils.concat(account, deviceCode);
        return Hashing.sha256().hashString(combined, Charset.forName("UTF-8")).toString();
    }

    /**
     * The database user: the account, null for a guest.
     */
    public String getUserId() {
        return getAccount();
    }

    /**
     * The user as the ad service knows it: the account digest.
     */
    public String getUserKey() {
        return getAccountDigest();
    }

    public String getAssertionId() {
        return assertionId;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isLoggedIn() {
        return !Strings.isNullOrEmpty(account);
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    /**
     * Uses a null-safe comparison, so setting the current value writes and posts nothing. A real
     * change is saved and then posted as a login event, and that includes logging out to null.
     */
    MDCMSProfile setAccount(String account) {
        if (Objects.equal(account, this.account)) {
            return this;
        }

        this.account = account;
        writeStoredString("MDCMSProfileAccount", account);

        eventBus.post(new MDCMSProfileLoginEvent(this));
        return this;
    }


    /**
     * Saved like the account, but no event is posted for this value.
     */
    MDCMSProfile setAssertionId(String assertionId) {
        if (assertionId == null ? this.assertionId == null : assertionId.equals(this.assertionId)) {
            return this;
        }

        this.assertionId = assertionId;
        writeStoredString("MDCMSProfileAssertionId", assertionId);

        return this;
    }

    /**
     * Kept in memory only, so it starts false on each launch. An event is posted only when the
     * value actually changes.
     */
    public MDCMSProfile setNeedUpdate(boolean needUpdate) {
        if (needUpdate == this.needUpdate) {
            return this;
        }
        this.needUpdate = needUpdate;
        eventBus.post(new MDCMSProfileNeedUpdateEvent(needUpdate));
        return this;
    }


    @Override
    public String toString() {
        return "MDCMSProfile{" +
                "assertionId=" + (assertionId == null ? null : "<hidden>") +
                ", account=" + (account == null ? null : "<hidden>") +
                ", needUpdate=" + needUpdate +
                ", unsupportedDevice=" + unsupportedDevice +
                ", deviceCode='" + deviceCode + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", userAgent='" + userAgent + '\'' +
                '}';
    }
}
