/*
 * Carries the request that failed, which may be null, and, for server-reported errors, the parsed
 * result with its return code and detail. Only the result constructor replaces the Undefined
 * defaults, so getDetail reports Undefined for transport, HTTP and parsing failures.
 */
package jp.velvaro.mdcms;

import jp.velvaro.mdcms.result.MDCMSResult;

public class MDCMSException extends Exception {
    private MDCMSRequest request;
    private MDCMSResult result;
    private MDCMSResult.RetCode retCode = MDCMSResult.RetCode.Undefined;
    private String detail = MDCMSResult.RetDetail.Undefined;

    public MDCMSException(String detailMessage, MDCMSRequest request) {
        super(detailMessage);
        this.request = request;
    }

    public MDCMSException(Throwable throwable, MDCMSRequest request) {
        super(throwable);
        this.request = request;
    }

    public MDCMSException(MDCMSRequest request, MDCMSResult result) {
        super(result.retmessage);
        this.request = request;
        this.result = result;
        this.retCode = result.retcode;
        this.detail = result.retdetail;
    }

    public String getDetail() {
        return this.detail;
    }
}
