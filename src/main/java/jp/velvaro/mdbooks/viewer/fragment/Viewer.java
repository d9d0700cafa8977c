package jp.velvaro.mdbooks.viewer.fragment;

/**
 * A book viewer.
 */
public interface Viewer {
    enum ContentType {
        UNKNOWN, FIXED, REFLOW, WEBTOON
    }
}
