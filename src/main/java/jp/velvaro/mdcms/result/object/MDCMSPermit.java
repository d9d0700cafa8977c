/*
 * Holds a permit record for a title, filled by Gson from the response. The download_type code is
 * kept as an int, and its allowed values are listed in the DownloadType IntDef. Two accessors turn
 * the 14-digit download_time and retry_limit strings into Dates in Asia/Tokyo time. A missing or
 * unparseable string gives null.
 */
package jp.velvaro.mdcms.result.object;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MDCMSPermit extends MDCMSTitle {
    /**
     * The IntDef has source retention, so only lint checks values against the list. Nothing is
     * checked at run time.
     */
    @IntDef({DOWNLOAD_TYPE_FREE_UNUSED, DOWNLOAD_TYPE_POINT, DOWNLOAD_TYPE_PACK, DOWNLOAD_TYPE_VOUCHER, DOWNLOAD_TYPE_CHARGE,
            DOWNLOAD_TYPE_UNLIMITED_READ, DOWNLOAD_TYPE_PRESENT, DOWNLOAD_TYPE_GEO_OPEN_BEFORE, DOWNLOAD_TYPE_GEO_OPEN_AFTER, DOWNLOAD_TYPE_MDFP_SYNC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DownloadType {

    }

    public static final int DOWNLOAD_TYPE_FREE_UNUSED = 1;
    public static final int DOWNLOAD_TYPE_POINT = 2;
    public static final int DOWNLOAD_TYPE_PACK = 3;
    public static final int DOWNLOAD_TYPE_VOUCHER = 4;
    public static final int DOWNLOAD_TYPE_CHARGE = 5;
    public static final int DOWNLOAD_TYPE_UNLIMITED_READ = 6;
    public static final int DOWNLOAD_TYPE_PRESENT = 7;
    public static final int DOWNLOAD_TYPE_GEO_OPEN_BEFORE = 8;
    public static final int DOWNLOAD_TYPE_GEO_OPEN_AFTER = 9;
    public static final int DOWNLOAD_TYPE_MDFP_SYNC = 10;
    /**
     * toString returns the ordinal, so Sample prints "0" and Product prints "1", the same codes as
     * the serialized names. Reordering the constants would break that match.
     */
    public enum Type {@SerializedName("0") Sample, @SerializedName("1") Product;

        @NonNull
        @Override
        public String toString() {
            return Integer.toString(ordinal());
        }
    }

    public String permit_id;

    public String permit_name;

    public String permit_read;

    public String permit_info;

    /**
     * Stays Sample when the response has no permit_type.
     */
    public Type permit_type = Type.Sample;

    public String download_limit;

    public String file_size;

    public int row;

    public String format_name;

    public String download_time;

    public String retry_limit;

    public String service_id;

    public int download_type;

    /**
     * Reads download_time as yyyyMMddHHmmss in Asia/Tokyo. An absent value or a string that does
     * not parse gives null.
     */
    public Date getDownloadTime() {
        // A new formatter is made on each call because SimpleDateFormat keeps parsing state and is
        // not thread-safe. It is lenient by default, so out-of-range fields roll over instead of
        // failing.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        Date date = null;
        try {
            date = download_time == null ? null : simpleDateFormat.parse(download_time);
        } catch (ParseException ignored) {
        }
        return date;
    }

    /**
     * Works like getDownloadTime, but on retry_limit. Null or an unparseable string gives null.
     */
    public Date getRetryLimit() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        Date date = null;
        try {
            date = retry_limit == null ? null : simpleDateFormat.parse(retry_limit);
        } catch (ParseException ignored) {
        }
        return date;
    }

    @NonNull
    @Override
    public String toString() {
        // download_type is quoted here even though it is an int.
        return "MDCMSPermit{" +
                "permit_id='" + permit_id + '\'' +
                ", permit_name='" + permit_name + '\'' +
                ", permit_read='" + permit_read + '\'' +
                ", permit_info='" + permit_info + '\'' +
                ", permit_type=" + permit_type +
                ", download_limit='" + download_limit + '\'' +
                ", file_size='" + file_size + '\'' +
                ", row=" + row +
                ", format_name='" + format_name + '\'' +
                ", download_time='" + download_time + '\'' +
                ", retry_limit='" + retry_limit + '\'' +
                ", service_id='" + service_id + '\'' +
                ", download_type='" + download_type + '\'' +
                '}';
    }
}
