/*
 * Holds one ticket record filled by Gson. Numeric codes in the response become Status and Type
 * constants through their serialized names. The date fields stay as 14-character strings.
 * getPrettyLimitUse reformats the usage limit for display.
 */
package jp.velvaro.mdcms.result.object;

import com.google.gson.annotations.SerializedName;

public class MDCMSTicket {
    /**
     * シリアルナンバー、ユニーク
     */
    public String ticketid;
    /**
     * サービスID
     */
    public String serviceid;

    /**
     * Codes "1" to "5" and "9" map to the constants after Unknown. Unknown has no numeric code of
     * its own.
     */
    public enum Status {
        Unknown,
        /**
         * 1：利用可
         */
        @SerializedName("1")
        Available,
        /**
         * 2：一部利用可
         */
        @SerializedName("2")
        PartialAvailable,
        /**
         * 3：移転済み
         */
        @SerializedName("3")
        Transferred,
        /**
         * 4：利用済み
         */
        @SerializedName("4")
        Used,
        /**
         * 5：期限切れ、無効
         */
        @SerializedName("5")
        Unavailable,
        /*
         * 9：未存在
         */
        @SerializedName("9")
        NotFound
    }

    /**
     * Codes "1" to "3" map to Basic, Additional and Admin.
     */
    public enum Type {
        Unknown,
        /**
         * 1：基本
         */
        @SerializedName("1")
        Basic,
        /**
         * 2：追加
         */
        @SerializedName("2")
        Additional,
        /**
         * 3：管理
         */
        @SerializedName("3")
        Admin
    }

    public Status status;
    public Type type;

    public int time;

    public String limit_trans;
    /**
     * 利用期限
     * YYYYMMDDHHMISS
     */
    public String limit_use;

    /**
     * A 14-character value is cut into year, month, day, hour and minute, and the seconds are
     * dropped. For example, "12345678901234" becomes "1234/56/78 90:12". Null, or a value of any
     * other length, is returned unchanged.
     */
    public String getPrettyLimitUse() {
        if (limit_use == null || limit_use.length() != "YYYYMMDDHHMISS".length()) {
            return limit_use;
        } else {
            return String.format("%s/%s/%s %s:%s", limit_use.substring(0, 4), limit_use.substring(4, 6), limit_use.substring(6, 8), limit_use.substring(8, 10), limit_use.substring(10, 12));
        }
    }

    /**
     * 発券日付
     * YYYYMMDDHHMISS
     */
    public String issued;
    /**
     * 移転日付
     * YYYYMMDDHHMISS
     */
    public String transferred;
    /**
     * 利用日付
     * YYYYMMDDHHMISS
     */
    public String used;

    public String devicecode;

    @Override
    public String toString() {
        // Lists all fields, including devicecode, so the log shows the ticket as received.
        return "MDCMSTicket{" +
                "ticketid='" + ticketid + '\'' +
                ", serviceid='" + serviceid + '\'' +
                ", status=" + status +
                ", type=" + type +
                ", time=" + time +
                ", limit_trans='" + limit_trans + '\'' +
                ", limit_use='" + limit_use + '\'' +
                ", issued='" + issued + '\'' +
                ", transferred='" + transferred + '\'' +
                ", used='" + used + '\'' +
                ", devicecode='" + devicecode + '\'' +
                '}';
    }


}
