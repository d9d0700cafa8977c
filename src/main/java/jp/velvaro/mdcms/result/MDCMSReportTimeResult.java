/*
 * Gson maps the response's "result" code "0" to Fail and "1" to Success.
 */
package jp.velvaro.mdcms.result;

import com.google.gson.annotations.SerializedName;

public class MDCMSReportTimeResult extends MDCMSResult {
    public Result result;
    public enum Result {
        /**
         * 0：非期間判定スキップ
         */
        @SerializedName("0")
        Fail,
        /**
         * 1：期間有効
         */
        @SerializedName("1")
        Success

    }

}
