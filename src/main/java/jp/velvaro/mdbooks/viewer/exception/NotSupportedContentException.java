package jp.velvaro.mdbooks.viewer.exception;

/**
 * The book is of a kind no viewer here shows.
 */
public class NotSupportedContentException extends Exception {
    public enum Detail {
        UNSUPPORTED_REFLOW
    }

    private final Detail detail;

    public NotSupportedContentException(Detail detail) {
        super(detail.toString());
        this.detail = detail;
    }

    public Detail getDetail() {
        return detail;
    }
}
