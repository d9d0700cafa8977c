package jp.velvaro.mdcms.result;

import jp.velvaro.mdcms.result.object.MDCMSPermit;

public class MDCMSDownloadResult extends MDCMSResult {
    public MDCMSPermit permit;

    /**
     * Address of the book file.
     */
    public String url;

    /**
     * Hex of the content key's block, encrypted under the app's base key.
     */
    public String crypt_key;
}
