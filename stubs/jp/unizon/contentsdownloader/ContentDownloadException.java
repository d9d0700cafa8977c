package jp.unizon.contentsdownloader;

import okhttp3.Response;

/**
 * Stand-in for the content downloader library (not served): the server refused the file.
 */
public class ContentDownloadException extends Exception {
    private final transient Response response;

    public ContentDownloadException(Response response) {
        super(response.code() + " " + response.message());
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
