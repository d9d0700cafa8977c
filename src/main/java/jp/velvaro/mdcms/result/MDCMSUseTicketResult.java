/*
 * Adds a use outcome to the ticket-list fields: code "0" Fail, "1" Success, "2" SuccessAlready.
 */
package jp.velvaro.mdcms.result;

import com.google.gson.annotations.SerializedName;

public class MDCMSUseTicketResult extends MDCMSTicketListResult {
    public enum Result {
        @SerializedName("0")
        Fail,
        @SerializedName("1")
        Success,
        @SerializedName("2")
        SuccessAlready
    }

    public Result result;
}
