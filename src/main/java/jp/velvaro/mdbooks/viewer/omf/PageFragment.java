/*
 * Hosts an OMF page viewer in which two PageView lists, a main one and a second one, share one
 * PageState, parser and PageCache, each list through its own PageAdapter. setParser and
 * setViewerListener come first. loadContent starts the parser and creates the cache, and only
 * after that can onCreateView build the views, apply the parser's reading direction and the
 * orientation, and jump to the stored locator. Parser progress updates the adapters' counts and
 * preloads pages, deferring count changes while the list scrolls, and the scroll listener writes
 * the settled page into PageState. Navigation runs through goToPage, scrollToPageIndex and
 * scrollByDelta, and internal link taps push the current index onto a history stack that goBack
 * pops.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.fragment.PageViewerFragment;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import androidx.recyclerview.widget.RecyclerView;
import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;
import jp.velvaro.mdbooks.viewer.parser.Parser;

public class PageFragment extends PageViewerFragment implements PageState.Listener, Parser.Listener, OmfParser.Listener {
    /**
     * Used without null checks in most callbacks, so it must be set before content is loaded or
     * views are built.
     */
    private PageViewer.Listener viewerListener;
    @Nullable
    OmfParser parser;
    @Nullable
    private PageCache pageCache;
    @Nullable
    private PageLocator locator;
    /**
     * Set when load progress arrives while the list is scrolling. The count notification is then
     * deferred until the scroll listener sees it idle.
     */
    private boolean scrollPending;
    /**
     * Records whether the last idle scroll settled in the second view; onPageSelected passes it on
     * as callFromSecond.
     */
    private boolean fromSecondView;
    private PageLayoutManager layoutManager;
    private PageView pageView;
    private PageView secondView;
    private PageState pageState;
    private PageAdapter adapter;
    private PageAdapter secondAdapter;
    /**
     * Stack of page indexes. Link taps to targets without "http" and pushHistory push onto it, and
     * goBack pops the newest entry.
     */
    private ArrayList<Long> history = new ArrayList<>();
    private boolean firstLoad = true;

    private PageAdapter.Listener adapterListener = new PageAdapter.Listener() {
        @Override
        public void onPageTouch(View view, MotionEvent e) {
            // Taps are forwarded to the viewer as view coordinates.
            viewerListener.onPageTap(e.getX(), e.getY());
        }

        @Override
        public void onRectClicked(PageClickableMapRectView rect) {
            PageClickableMapRect mapRect = rect.rect;
            String href = mapRect.href;
            // Only an href without "http", including a null href, counts as a jump within the book
            // and is recorded for goBack. In both cases the link's page index and href go to the
            // viewer listener.
            if (href == null || !href.contains("http")) {
                history.add(getPageIndex());
            }
            viewerListener.onPageLink(mapRect.pageIndex, mapRect.href);
        }

        @Override
        public void onImageScrolled(PageImageView imageView) {
            // Keeps PageState in step with panning inside the image view.
            pageState.setPageIndexes(imageView.getPageIndexes());
            pageState.setPageIndex(imageView.getPageIndex());
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Events are ignored until setupViews has built both views, and again after
            // onDestroyView has cleared them.
            if (pageView == null || secondView == null) {
                return;
            }

            // Skipping is cleared in every scroll state except settling. The settle work runs only
            // when idle.
            boolean isIdle = (newState == RecyclerView.SCROLL_STATE_IDLE);
            boolean isSettling = (newState == RecyclerView.SCROLL_STATE_SETTLING);

            if (!isSettling) {
                pageState.setSkipping(false);
            }

            if (isIdle) {
                // Both lists use a PageLayoutManager, so this cast holds for either view.
                PageLayoutManager layoutManager = (PageLayoutManager) recyclerView.getLayoutManager();
                ViewGroup layout = (ViewGroup) layoutManager.getCurrentView();

                if (layout != null) {
                    PageImageView imageView = (PageImageView) layout.findViewWithTag("imageView");

                    int currentIndex = imageView.getPageIndex();
                    // This runs before setPageIndex because checkEndOverflow only fires when the
                    // settled index equals the one already stored, that is, when a scroll ended on
                    // the same last page instead of moving on.
                    checkEndOverflow(currentIndex);
                    pageState.setPageIndex(currentIndex);
                    int[] pageIndexes = imageView.getPageIndexes();
                    pageState.setPageIndexes(pageIndexes);
                    // Settling in the second view moves the main view to the same position without
                    // animation.
                    if (pageState.isSecondViewActive() && recyclerView == secondView) {
                        pageView.scrollToPosition(currentIndex);
                    }
                    PageFragment.this.adapter.refreshViews();
                    if (pageState.isSecondViewActive()) {
                        PageFragment.this.secondAdapter.refreshViews();
                    }

                    // Flushes the count changes that onProgress deferred, now that the list is
                    // idle.
                    if (scrollPending) {
                        scrollPending = false;
                        PageFragment.this.adapter.notifyCountChanged();
                        PageFragment.this.secondAdapter.notifyCountChanged();
                    }

                    // Read by onPageSelected so that later selections go to the list the user last
                    // scrolled.
                    fromSecondView = recyclerView == secondView;
                }
            }
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // Dragging is reported in every case, even when no current view is found.
                viewerListener.onPageDrag();
            }
        }

    };

    private PageView.Listener viewListener = new PageView.Listener() {
        @Override
        public void updateViewport() {
            // Single-page mode and portrait give one index. Otherwise the parser's spread for the
            // page's number decides. Example: page 4 in a spread of pages 4 and 5 gives {4, 5},
            // and a one-page spread gives {4}.
            int pageIndex = pageState.getPageIndex();
            if (!pageState.isSpreadMode() || pageState.isPortrait()) {
                pageState.setPageIndexes(new int[]{pageIndex});
                return;
            }
            List<OmfPage> spread = parser.getSpread(parser.getPage(pageIndex).getNumber());
            int[] pageIndexes = new int[] { pageIndex };
            if (spread.size() == 2) {
                pageIndexes = new int[] { spread.get(0).getIndex(), spread.get(1).getIndex() };
            }
            pageState.setPageIndexes(pageIndexes);
        }

        @Override
        public void onScrollEnd() {
            checkEndOfBook();
        }
    };

    public PageFragment() {
    }

    /**
     * Fires onPageChanged when the last page of the book is showing. In spread mode without a
     * spread lock, the last page of the current spread is checked. Example: with 10 pages and
     * current page 8 in a spread of pages 8 and 9, page 9 is checked and it equals 10 - 1.
     */
    private void checkEndOfBook() {
        if (parser == null) {
            return;
        }

        int currentPage = (int) getPageIndex();
        if (pageState.isSpreadMode() && !pageState.isSpreadLocked()) {
            OmfPage page = parser.getPage(currentPage);
            List<OmfPage> spread = parser.getSpread(page.getNumber());
            OmfPage lastPage = spread.get(spread.size() - 1);
            currentPage = lastPage.getIndex();
        }

        if (currentPage == this.getTotalPageCount() - 1) {
            this.viewerListener.onPageChanged();
        }
    }

    /**
     * Reports an attempt to go past the end only when index equals the page already stored in
     * PageState and lies at the end. Example: with 10 pages in spread mode, index 8 qualifies
     * because 10 - 2 <= 8; in single mode only index 9 does.
     */
    private void checkEndOverflow(int index) {
        if (this.parser == null) {
            return;
        }

        if (this.pageState.getPageIndex() == index) {
            long totalPageCount = this.getTotalPageCount();
            if (this.isSpreadMode() && totalPageCount - 2 <= index) {
                this.viewerListener.onOverEndPage(true);
            } else if (totalPageCount - 1 <= index) {
                this.viewerListener.onOverEndPage(true);
            }
        }
    }

    /**
     * Needs an attached activity and a page cache. Builds a fresh PageState that reports to this
     * fragment, then both lists. The main adapter becomes the cache's listener and gets a
     * reference to the second view. The second view gets its own PageLayoutManager, so the
     * layoutManager field refers to the main list.
     */
    private void setupViews() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (this.pageCache == null) {
            return;
        }
        this.pageState = new PageState(activity);
        this.pageState.setListener(this);

        pageView = new PageView(activity);
        pageView.setListener(viewListener);
        adapter = new PageAdapter(this.parser, pageState, this.pageCache, false);
        adapter.setListener(adapterListener);
        this.pageView.setAdapter(adapter);
        this.pageCache.setListener(adapter);
        this.layoutManager = new PageLayoutManager(activity);
        this.pageView.setLayoutManager(this.layoutManager);
        this.pageView.setOnScrollListener(this.scrollListener);

        secondView = new PageView(activity);
        secondView.setListener(viewListener);
        secondView.setBackgroundColor(Color.WHITE);
        secondAdapter = new PageAdapter(this.parser, pageState, this.pageCache, true);
        secondAdapter.setEnabled(true);
        secondAdapter.setListener(adapterListener);
        this.secondView.setAdapter(secondAdapter);
        this.secondView.setLayoutManager(new PageLayoutManager(activity));
        this.secondView.setOnScrollListener(this.scrollListener);

        adapter.setPageView(secondView);
    }

    /**
     * Copies the parser's reading direction and the current orientation into PageState, then
     * refreshes the counts and the layout direction. It relies on setupViews having created
     * pageState and the adapter.
     */
    private void applyParserState() {
        if (this.parser == null) {
            return;
        }
        this.pageState.setRightToLeft(this.parser.isRightToLeft());
        boolean portait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        pageState.setPortrait(portait);
        this.adapter.notifyCountChanged();
        this.updateLayout();
    }

    private void updateLayout() {
        // Orientation is 1 when the state is not horizontal and 0 when it is; scrollByDelta treats
        // 1 as panning along y.
        this.layoutManager.setOrientation(!this.pageState.isHorizontal()? 1 : 0);
        this.layoutManager.setReverseLayout(this.pageState.isReverseLayout());
    }

    /**
     * Clamps the request to the pages the cache covers; for example, a cache of 0 to 19 with a
     * request of 25 gives 19. Jumps of more than two pages set skipping, which the scroll listener
     * clears once scrolling is no longer settling. In spread mode the page's number is used as the
     * list position. The second view scrolls only for single-page portrait requests that come from
     * it.
     */
    @Override
    public void scrollToPageIndex(long pageIndex, boolean callFromSecond) {
        if (this.pageCache == null) {
            return;
        }

        if (this.parser == null) {
            return;
        }

        boolean indexChanged = false;
        long targetIndex = pageIndex;
        if (targetIndex < this.pageCache.getFirstPage()) {
            targetIndex = this.pageCache.getFirstPage();
            indexChanged = true;
        } else if (this.pageCache.getLastPage() < targetIndex) {
            targetIndex = this.pageCache.getLastPage();
            indexChanged = true;
        }
        // The first clamped request preloads around the requested page up to the parser's loaded
        // count. This happens once per fragment, because firstLoad is never set back to true.
        if (indexChanged && firstLoad) {
            firstLoad = false;
            // Example: loadIndex 40, a cache ending at 19 and a request of 25 preload from min(25,
            // 39) = 25 with count 40, forced.
            int pageCount = parser.getLoadIndex();
            if (this.pageCache.getLastPage() < pageCount) {
                this.pageCache.preload((int)Math.min(pageIndex, pageCount - 1), pageCount, true);
            }
        }

        this.viewerListener.onPageIndexChanged(targetIndex);
        if (Math.abs(targetIndex - getPageIndex()) > 2) {
            pageState.setSkipping(true);
        }

        int intendedIndex = (int) targetIndex;
        if (pageState.isSpreadMode()) {
            intendedIndex = this.parser.getPage(intendedIndex).getNumber();
        }
        if (callFromSecond && !pageState.isSpreadMode() && pageState.isPortrait()) {
            this.secondView.smoothScrollToPosition(intendedIndex);
        } else {
            this.pageView.smoothScrollToPosition(intendedIndex);
        }
    }

    /**
     * @param pageIndex index of the page to select
     * @param isSmoothScroll whether the selection change is made with smooth scrolling
     */
    @Override
    public void onPageSelected(long pageIndex, boolean isSmoothScroll) {
        // Uses fromSecondView so that a selection follows the list where the last scroll settled.
        goToPage(pageIndex, isSmoothScroll, fromSecondView);
    }

    /**
     * Refreshes the views on the main thread.
     */
    @Override
    public void onLoaded() {
        // Posting to the main looper runs refreshViews on the main thread whichever thread calls
        // onLoaded.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshViews();
            }
        });
    }

    @Override
    public void onSeekTo(int pageIndex) {
        // The new index is reported first, then the end-of-book check runs against the index
        // PageState holds.
        this.viewerListener.onPageIndexChanged(pageIndex);
        this.checkEndOfBook();
    }

    /**
     * Loads the bitmap of the locator's page into the given image view.
     *
     * @param imageView fill image to
     * @return false if there is no page cache, true otherwise.
     */
    @Override
    public boolean loadImage(final ImageView imageView, PageLocator locator) {
        if (pageCache == null) {
            return false;
        }

        // The bitmap is set from the cache's callback, so a true result means the load was
        // requested, not that the image is already showing.
        pageCache.loadBitmap(locator.getPageIndex().intValue(), false, new PageCache.LoadListener() {
            @Override
            public void onLoaded(Bitmap bitmap, int width, int height) {
                imageView.setImageBitmap(bitmap);
            }
        });

        return true;
    }

    @Override
    public boolean isSpreadMode() {
        return pageState.isSpreadMode();
    }

    @Override
    public void setViewerListener(PageViewer.Listener listener) {
        viewerListener = listener;
    }

    @Override
    public void setPageFlip(boolean pageFlip) {
        pageState.setPageFlip(pageFlip);
    }

    @Override
    public void goBack() {
        if (history != null) {
            if (history.size() > 0) {
                ArrayList<Long> history = this.history;
                // Reads the newest entry and selects it with smooth scrolling, then pops it; an
                // empty stack does nothing.
                onPageSelected(history.get(history.size() - 1), true);
                history.remove(this.history.size() - 1);
            }
        }
    }

    @Override
    public void onRefresh(boolean isSurplusEnabled) {
        this.adapter.notifyDataSetChanged();
        this.adapter.updateItemCount();

        long pageIndex = this.getPageIndex();
        // The current index is selected again without animation after the counts change, so the
        // list stays on the same page.
        this.onPageSelected(pageIndex, false);
        this.updateLayout();
        viewerListener.onLoadingStateChanged(isSurplusEnabled);
    }

    @Override
    public long getHistorySize() {
        return history.size();
    }

    /**
     * Rebuilds the clickable targets of the main list's current page only, then resets both
     * adapters' data and counts and applies the layout direction again. Returns early before the
     * views exist or when no current child is laid out.
     */
    public void refreshViews() {
        if (this.pageView == null) {
            return;
        }
        View child = this.layoutManager.getCurrentView();
        if (child == null) {
            return;
        }

        PageAdapter.ViewHolder holder = (PageAdapter.ViewHolder) this.pageView.getChildViewHolder(child);
        holder.mapView.rebuildRects();
        this.adapter.notifyDataSetChanged();
        this.adapter.updateItemCount();
        this.adapter.notifyCountChanged();

        this.secondAdapter.notifyDataSetChanged();
        this.secondAdapter.updateItemCount();
        this.secondAdapter.notifyCountChanged();
        this.updateLayout();
    }

    /**
     * @return list of PageLocator, empty if there is no parser
     */
    @Override
    public ArrayList<PageLocator> getPageLocators() {
        return this.parser != null ? this.parser.getLocators() : new ArrayList<>();
    }

    public void setParser(@Nullable OmfParser parser) {
        this.parser = parser;
    }

    /**
     * Needs the adapter built in onCreateView and a parser. Calls made before the views exist do
     * nothing, which is why onCreateView applies the locator again.
     */
    public void goToPage(long pageIndex, boolean isSmoothScroll, boolean callFromSecond) {

        if (this.adapter == null) {
            return;
        }

        if (this.parser == null) {
            return;
        }

        // Negative indexes are ignored; one past the end goes to the last page.
        pageIndex = Math.min(pageIndex, this.parser.getPageCount() - 1);
        if (pageIndex < 0) {
            return;
        }

        if (isSmoothScroll) {
            this.scrollToPageIndex(pageIndex, callFromSecond);
        } else {
            // Without animation PageState is updated directly instead of waiting for the scroll
            // listener; in spread mode the page's number is again used as the list position.
            int intendedIndex = (int)pageIndex;
            if (pageState.isSpreadMode()) {
                intendedIndex = this.parser.getPage(intendedIndex).getNumber();
            }
            pageState.setPageIndex((int)pageIndex);
            this.pageView.scrollToPosition(intendedIndex);
        }
    }

    @Override
    public String getCacheData() {
        return null;
    }

    /**
     * Get current loaded page count
     */

    @Override
    public long getPageCount() {
        return this.parser != null ? this.parser.getLoadIndex() : 0;
    }

    /**
     * Get current viewing page index
     */
    @Override
    public long getPageIndex() {
        if (this.pageState == null) {
            return 0;
        }

        return this.pageState.getPageIndex();
    }

    @Override
    public long getTotalPageCount() {
        return this.parser != null ? this.parser.getPageCount() : 0;
    }

    @Override
    public void loadContent(Context context, ContentReader reader, PageLocator locator, String searchWord) {
        // Without a parser, for example after onDestroyView has cleared it, the load is reported
        // as cancelled.
        if (this.parser == null) {
            this.viewerListener.onParseFinished(PageViewer.ParseResult.CANCELED, new RuntimeException("Cancelled"));
            return;
        }

        this.parser.start(reader, this);

        this.locator = locator;
        // The locator is kept so onCreateView can apply it again; if the views are not built yet
        // this call does nothing.
        this.goToLocator(locator, false);

        // The cache is created only once, and its listener points at the main adapter when one
        // exists.
        if (this.pageCache == null) {
            this.pageCache = new PageCache(this.parser);
        }
        if (this.adapter != null) {
            this.pageCache.setListener(this.adapter);
        }
        // SUCCEEDED is reported as soon as parsing has started, not when it ends; progress and
        // errors arrive later through the parser listener callbacks.
        this.viewerListener.onParseFinished(PageViewer.ParseResult.SUCCEEDED, null);
    }

    /**
     * @return true if ready. false otherwise.
     */
    @Override
    public boolean isReady() {
        if (this.pageState == null) {
            return false;
        }
        return this.pageState.isReady();
    }

    @Override
    public void onParseError(Parser parser, Exception exp) {
        // A null error is the parser's report that it finished.
        if (exp != null) {
            this.viewerListener.onParseFinished(PageViewer.ParseResult.FAILED, exp);
        }
    }

    /**
     * Push current position to history stack
     */
    @Override
    public void pushHistory() {
        history.add(getPageIndex());
    }

    /**
     * Get PageLocator for current position
     */
    @Override
    public PageLocator getCurrentLocator() {
        return BasePageLocator.builder().pageIndex(getPageIndex()).build();
    }

    /************************************************************************
     *	Overrides for fragment callbacks
     ************************************************************************/

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Acts only when the portrait flag actually changes, and only once the page views are built.
        if (pageState != null && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT != pageState.isPortrait()) {
            pageState.setPortrait(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            updateLayout();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            parser = (OmfParser) savedInstanceState.getSerializable("OmfParser");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // Without a parser and its page cache (a restored fragment has neither), no page views are
        // built and the base root view is returned.
        if (this.parser == null || this.pageCache == null) {
            return root;
        }

        this.setupViews();
        this.applyParserState();
        // The locator is applied again now that the adapter exists, since goToPage ignores calls
        // made earlier.
        goToLocator(this.locator, false);

        this.parser.setListener(this);
        this.viewerListener.onPageCountChanged(this.parser.getLoadIndex(), this.getTotalPageCount());
        if (!pageState.isReady()) {
            pageState.setReady(true);
            this.viewerListener.onReady();
        }

        // The main list becomes the fragment's view; the second list is not attached here.
        return this.pageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Once the parser is cleared, a later loadContent reports CANCELED until setParser
        // supplies a new one.
        if (this.parser != null) {
            this.parser.stop();
            this.parser = null;
        }
        if (this.pageCache != null) {
            this.pageCache.cancelTasks();
            this.pageCache = null;
        }
        this.pageView = null;
        this.secondView = null;
    }

    @Override
    public void onPageViewportChange(int[] pageIndexes) {
        viewerListener.onPageViewportChange(pageIndexes);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the parser held at this point, which is null once onDestroyView has run.
        outState.putSerializable("OmfParser", this.parser);
    }

    /**
     * Scroll by specified relative offset. Negative delta value means viewing page index to decrease.
     * @param deltaSelection relative page selection offset
     */
    @Override
    public void scrollByDelta(int deltaSelection) {
        if (pageView == null || secondView == null) {
            return;
        }

        if (deltaSelection == 0) {
            return;
        }

        View child = layoutManager.getCurrentView();
        if (child == null) {
            return;
        }
        PageAdapter.ViewHolder holder = (PageAdapter.ViewHolder) this.pageView.getChildViewHolder(child);
        PageImageView imageView = holder.imageView;

        // The image is panned along the list's axis first, and the page changes only when it
        // cannot pan any further.
        int layoutDirection = layoutManager.getOrientation();
        boolean scrolled = false;
        if (layoutDirection == 1) {
            scrolled = imageView.panBy(0, deltaSelection);
        } else {
            scrolled = imageView.panBy(deltaSelection, 0);
        }
        if (scrolled) {
            return;
        }
        if (pageCache == null) {
            return;
        }

        // The target is clamped to the cache's range. Example: page 5 with delta 1 and a cache of
        // 0 to 9 gives 6; page 9 with delta 1 stays 9, checkEndOverflow reports the end, and
        // nothing scrolls.
        int targetIndex = Math.max(pageState.getPageIndex() + deltaSelection, pageCache.getFirstPage());
        targetIndex = Math.min(targetIndex, pageCache.getLastPage());

        checkEndOverflow(targetIndex);

        if (targetIndex == pageState.getPageIndex()) {
            return;
        }

        // The list position comes from the current child's position plus the delta, not from the
        // page index, because in spread mode list positions are page numbers rather than indexes.
        int targetRealIndex = layoutManager.getPosition(child) + deltaSelection;
        if (targetRealIndex < 0) {
            targetRealIndex = 0;
        }
        pageView.smoothScrollToPosition(targetRealIndex);
    }

    /**
     * Move to given locator contains page index. No op if locator is null or page index is null
     *
     * @param locator contains target page index
     * @param smooth  animate page selection if true
     */
    @Override
    public void goToLocator(PageLocator locator, boolean smooth) {
        if (locator == null) {
            return;
        }

        if (locator.getPageIndex() == null) {
            return;
        }

        onPageSelected(locator.getPageIndex(), smooth);
    }

    @Override
    public boolean isRightBinding() {
        return this.parser != null ? this.parser.isRightToLeft() : false;
    }

    /**
     * Updates the adapters and the page cache as more pages are loaded.
     *
     * @param loadIndex number of loaded pages
     */
    @Override
    public void onProgress(int loadIndex) {
        if (pageView == null || secondView == null) {
            return;
        }

        // Counts are pushed at once only when idle. Otherwise they wait for the flush in the
        // scroll listener.
        if (pageView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            adapter.notifyCountChanged();
            secondAdapter.notifyCountChanged();
        } else {
            scrollPending = true;
        }

        viewerListener.onPageCountChanged(loadIndex, getTotalPageCount());
        if (pageCache != null) {
            // Preloads around the current page up to loadIndex without forcing, unlike the first
            // clamped jump in scrollToPageIndex.
            pageCache.preload((int) getPageIndex(), loadIndex, false);
        }
    }

    @Override
    public PageViewer.ParsedContentType getParsedContentType() {
        return PageViewer.ParsedContentType.FIXED;
    }
}
