/*
 * Builds one request to the service: an action code, a fixed POST method and a map of string
 * parameters. Values added through appendParam are also concatenated, in call order, into a
 * buffer. addChecksum hashes that buffer to sign the request. So every appendParam and
 * addTimestamp call must come before addChecksum, and their order changes the checksum.
 */
package jp.velvaro.mdcms;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.velvaro.mdcms.result.MDCMSResult;

public class MDCMSRequest<T extends MDCMSResult> {
    public static class Param {
        public static final String checksum = "checksum";
        public static final String timestamp = "timestamp";
    }

    public static class ActionCode {
    }

    private HashMap<String, String> params = new HashMap<>();
    private Class<T> resultClass;
    private String method;
    private String actionCode = null;
    /**
     * Created on first use and never cleared.
     */
    private StringBuilder buffer;
    private StringBuilder getBuffer() {
        if ( buffer == null ) {
            buffer = new StringBuilder();
        }
        return buffer;
    }
    public MDCMSRequest(String path, Class<T> resultClass) {
        actionCode = path;
        this.resultClass = resultClass;
        method = "POST";
    }

    public String getActionCode() {
        return actionCode;
    }

    protected Class<T> getResultClass() {
        return resultClass;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public MDCMSRequest addChecksum(String appcode) {

        // Stores the lowercase SHA-256 hex of the buffer followed by appcode. For example,
        // appendParam("id", 12) then appendParam("name", "ab") hashes "12ab" plus appcode.
        return putParam(Param.checksum, Hashing.sha256().hashString(getBuffer().toString().concat(appcode), Charsets.UTF_8));
    }

    public MDCMSRequest appendParam(String key, Object val) {
        // A null value is skipped, so it enters neither the checksum nor the map.
        if (val == null) {
            return this;
        }
        getBuffer().append(val.toString());
        return putParam( key, val );
    }

    public MDCMSRequest putParam(String key, Object val) {
        if ( val == null ) {
            return this;
        }
        // A repeated key replaces the map entry, while the buffer of appendParam keeps both
        // values.
        params.put(key, val.toString());
        return this;
    }


    public MDCMSRequest addTimestamp() {
        Calendar calendar = Calendar.getInstance();
        // Fourteen digits of Asia/Tokyo time, added through appendParam so that they are covered
        // by the checksum.
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return appendParam(Param.timestamp,formatter.format(calendar.getTime()));
    }

    @Override
    public String toString() {
        return "MDCMSRequest{" +
                "method=" + method +
                ", actionCode=" + actionCode +
                ", params=" + params +
                '}';
    }
}
