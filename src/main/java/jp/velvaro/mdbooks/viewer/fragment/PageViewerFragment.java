/*
 * Adapts the PageViewer interface onto a set of abstract methods that each concrete viewer
 * implements, with one forwarding method per PageViewer call and arguments passed through in
 * order. Subclasses implement only the abstract set; callers holding a PageViewer reach the
 * subclass through these forwarders.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

/**
 * A page viewer fragment: PageViewer's calls go to the viewer's own names.
 */
public abstract class PageViewerFragment extends Fragment implements PageViewer {
    private ViewerConfig viewerConfig;

    public abstract void loadContent(Context context, ContentReader reader, PageLocator locator, String searchWord);

    public abstract void goBack();

    public abstract long getHistorySize();

    public abstract void pushHistory();

    public abstract void goToLocator(PageLocator locator, boolean smooth);

    public abstract void onPageSelected(long pageIndex, boolean isSmoothScroll);

    public abstract void scrollToPageIndex(long pageIndex, boolean callFromSecond);

    public abstract boolean loadImage(ImageView imageView, PageLocator locator);

    public abstract void scrollByDelta(int deltaSelection);

    public abstract boolean isRightBinding();

    public abstract boolean isSpreadMode();

    public abstract void setPageFlip(boolean pageFlip);

    public abstract void setViewerListener(PageViewer.Listener listener);

    @Override
    public void open(Context context, ContentReader reader, PageLocator initialPosition, String cacheData) {
        // cacheData is passed on in the searchWord position.
        loadContent(context, reader, initialPosition, cacheData);
    }

    @Override
    public void release() {
        goBack();
    }

    @Override
    public long getPageOffset() {
        return getHistorySize();
    }

    @Override
    public void refresh() {
        pushHistory();
    }

    @Override
    public void navigateTo(PageLocator locator, boolean rtl) {
        // rtl is not passed on, and smooth is always false.
        goToLocator(locator, false);
    }

    @Override
    public void goToPageIndex(long pageIndex, boolean animation) {
        // animation arrives as isSmoothScroll.
        onPageSelected(pageIndex, animation);
    }

    @Override
    public void goToPageIndexSmooth(long pageIndex, boolean animation) {
        // animation arrives as callFromSecond.
        scrollToPageIndex(pageIndex, animation);
    }

    @Override
    public boolean bindThumbnail(ImageView imageView, PageLocator locator) {
        return loadImage(imageView, locator);
    }

    @Override
    public void setScrollMode(int mode) {
        // The mode value is passed on unchanged as the delta.
        scrollByDelta(mode);
    }

    /** Moving on goes rightwards unless the book binds on the right. */
    @Override
    public boolean canMoveNext() {
        return !isRightBinding();
    }

    public void setSpreadMode(boolean spreadMode) {
        setPageFlip(spreadMode);
    }

    public void setPageViewListener(PageViewer.Listener listener) {
        setViewerListener(listener);
    }

    /** The viewer's controls may be shown. */
    public boolean isUiEnabled() {
        return true;
    }

    /** Pages are turned one at a time. */
    public boolean isPaginated() {
        // True only when the parsed content type is FIXED.
        return getParsedContentType() == ParsedContentType.FIXED;
    }

    public void setViewerConfig(ViewerConfig viewerConfig) {
        this.viewerConfig = viewerConfig;
    }
}
