package jp.velvaro.mdcms.result;

public class MDCMSVersionCheckResult extends MDCMSResult {
    /**
     * Lowest app version the server accepts, e.g. "1.18.2".
     */
    public String app_require;
}
