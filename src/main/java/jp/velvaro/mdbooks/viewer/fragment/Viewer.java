/*
 * Declares what a host asks of a book viewer: page position and counts, readiness, UI visibility,
 * and the listener it reports to.
 */
package jp.velvaro.mdbooks.viewer.fragment;

/**
 * A book viewer.
 */
public interface Viewer {
    enum ContentType {
        UNKNOWN, FIXED, REFLOW, WEBTOON
    }

    void setPageIndex(long pageIndex);

    boolean isUiVisible();

    void setUiVisible(boolean visible);

    void setListener(ViewerListener listener);

    ViewerListener getListener();

    ContentType getContentType();

    boolean isReady();

    long getPageIndex();

    long getTotalPageCount();

    long getPageCount();
}
