/*
 * Gson maps the response's "result" code "0", "1" or "2" onto Unknown, Before or After.
 */
package jp.velvaro.mdcms.result;

import com.google.gson.annotations.SerializedName;

public class MDCMSCheckLimitResult extends MDCMSResult {
    public enum Result {
        /**
         * 0：未設定/設定エラー
         */
        @SerializedName("0")
        Unknown,
        /**
         * 1：発売日前
         */
        @SerializedName("1")
        Before,
        /**
         * 2：2:有効期限内
         */
        @SerializedName("2")
        After
    }

    public Result result;
}
