/*
 * Contract for a paged content viewer. open takes a context, a ContentReader, a starting
 * PageLocator and cache data, release frees the viewer, and the other methods query or move the
 * position as page index, offset or locator. Listener declares the viewer's callbacks for loading,
 * parsing, page and count changes, taps and drags. ParseResult reports how a parse ended, and
 * ParsedContentType classifies the parsed layout.
 */
package jp.velvaro.mdbooks.viewer;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

public interface PageViewer {

    void open(Context context, ContentReader reader, PageLocator initialPosition, String cacheData);
    void release();
    boolean isReady();
    ParsedContentType getParsedContentType();
    boolean canMoveNext();
    void goToPageIndex(long pageIndex, boolean animation);
    void goToPageIndexSmooth(long pageIndex, boolean animation);
    void navigateTo(PageLocator locator, boolean rtl);
    long getPageIndex();
    long getPageOffset();
    long getPageCount();
    long getTotalPageCount();
    ArrayList<PageLocator> getPageLocators();
    String getCacheData();
    PageLocator getCurrentLocator();
    void refresh();
    /**
     * The boolean result matters to callers: BookmarkFragment shows the item's number as text when
     * this returns false and clears that text when it returns true.
     */
    boolean bindThumbnail(ImageView imageView, PageLocator locator);
    void setScrollMode(int mode);

    interface Listener {
        void onLoadingStateChanged(boolean loading);
        void onPageChanged();
        void onParseFinished(ParseResult result, Exception error);
        void onPageLink(int pageIndex, String href);
        void onPageIndexChanged(long pageIndex);
        void onPageCountChanged(long pageCount, long totalPageCount);
        void onOverEndPage(boolean scrollToRight);
        void onPageTap(float x, float y);
        void onPageDrag();
        void onPageViewportChange(int[] ratio);
        void onReady();
    }

    enum ParseResult {
        SUCCEEDED,
        FAILED,
        CANCELED,
        REFLOW
    }

    enum ParsedContentType {
        FIXED,
        REFLOW,
        WEBTOON
    }

}
