package jp.velvaro.mdcms.result;

public class MDCMSOldKeyResult extends MDCMSResult {
    /**
     * The file's earlier content key block, in the form of crypt_key.
     */
    public String crypt_key;
}
