package jp.velvaro.mdcms;

/**
 * Where the store server is and how requests to it are signed.
 */
public class MDCMSStoreConfig {
    private final String apiUrl, imageUrl, appId, secretKey, extraQuery;

    /**
     * @param extraQuery query appended to every request, e.g. "a=1&b=2"; null for none
     */
    public MDCMSStoreConfig(String apiUrl, String imageUrl, String appId, String secretKey, String extraQuery) {
        this.apiUrl = apiUrl;
        this.imageUrl = imageUrl;
        this.appId = appId;
        this.secretKey = secretKey;
        this.extraQuery = extraQuery;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getExtraQuery() {
        return extraQuery;
    }
}
