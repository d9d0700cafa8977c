/*
 * Base response that every result type extends. Gson fills these shared status fields from JSON,
 * and the field initializers stand wherever the response omits a field.
 */
package jp.velvaro.mdcms.result;

import com.google.gson.annotations.SerializedName;

public class MDCMSResult {

    /**
     * Undefined has no serialized code and is the field's default when retcode is absent.
     */
    public enum RetCode {Undefined, @SerializedName("0") Abnormal, @SerializedName("1") Normal, @SerializedName("2") Other}

    public enum Login {@SerializedName("0") Logout, @SerializedName("1") Login}

    /**
     * Known codes to compare against the retdetail string. Undefined is the default when no
     * retdetail arrives.
     */
    public static class RetDetail {
        public static final String Undefined = "undefined";
        public static final String Default = "0000";
        /**
         * Bad Request(ログイン)
         */
        public static final String BadRequestLogin = "1006";
        /**
         * 書棚apiアカウントマスタ登録失敗
         */
        public static final String BookShelfAccountLogin = "3004";
        /**
         * 未Login
         */
        public static final String NeedLogin = "8001";
    }

    public String version = "0.0.0";

    public RetCode retcode = RetCode.Undefined;

    public String retdetail = RetDetail.Undefined;

    /**
     * null:なし
     * *：あり
     */
    public String retmessage;

    public Login login;

    public String account;


}
