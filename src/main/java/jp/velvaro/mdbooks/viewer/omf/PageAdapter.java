/*
 * Supplies a RecyclerView with one item per page, or one per spread when paired mode is on and
 * singlePage is off. Each holder stacks a PageImageView under a PageClickableMapView inside a
 * FrameLayout and binds a list of OmfPage. For those pages it first asks PageCache for a
 * 1/4-sampled preview and then for the full-size image. Holders that are currently bound are kept
 * in a list, so that cache callbacks and refreshViews can reach them. One shared PageView is moved
 * into whichever holder's first page is the current page. Touch, rect-click and scroll events go
 * to the single Listener given to setListener.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.omf.subscaleview.SubsamplingScaleImageView;
import androidx.recyclerview.widget.RecyclerView;
import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;

class PageAdapter extends RecyclerView.Adapter<PageAdapter.ViewHolder> implements PageCache.CacheListener {

    class ViewHolder extends RecyclerView.ViewHolder {

        FrameLayout container;
        PageImageView imageView;
        PageClickableMapView mapView;
        List<OmfPage> pages;
        Context context;
        boolean bound;

        ViewHolder(FrameLayout container, PageImageView imageView, PageClickableMapView mapView, Context context) {
            super(container);
            this.container = container;
            this.imageView = imageView;
            this.mapView = mapView;
            this.context = context;
        }

        /**
         * Requests every bound page from the cache, passing force as useCache. Force true asks for
         * the sampled preview held in the LRU cache. Force false asks for the full-size image and
         * is gated by bound, so it starts at most once per binding.
         */
        void loadImages(boolean force) {
            if (pages == null) return;
            if (!force) {
                // full-size images are requested only once per binding
                if (bound) return;
                bound = true;
            }

            for (final OmfPage page: pages) {
                cache.loadBitmap(
                    page.getIndex(),
                    force,
                    new PageCache.LoadListener() {
                        @Override
                        public void onLoaded(Bitmap bitmap, int width, int height) {
                            // Width and height arrive as 0 on a cache hit and on full-size loads,
                            // which do not measure bounds, so only a measured size overwrites the
                            // page.
                            if (width * height != 0) {
                                page.setWidth(width);
                                page.setHeight(height);
                            }
                            // The first argument matches the decode sample size: 4 for the preview
                            // and 1 for the full image.
                            imageView.setBitmap(force ? 4 : 1, bitmap, page.getIndex());
                            mapView.rebuildRects();
                        }
                    }
                );
            }
        }

        /**
         * A null list unbinds the views and starts no loads. Resetting bound lets the full-size
         * request run again for the new pages. The preview is always requested, but the full image
         * is requested here only while loading is disabled in the state; otherwise it waits for
         * refreshViews.
         */
        void bindPages(List<OmfPage> pages) {
            this.pages = pages;
            imageView.setPageList(pages, isPaired(), state.getSpreadIndex());
            mapView.setPages(pages, isPaired(), state.getSpreadIndex(), imageView);
            bound = false;
            if (pages == null) return;

            loadImages(true);
            if (!state.isLoadingEnabled()) loadImages(false);
        }
    }

    private boolean enabled = false;
    /**
     * Holders between onBindViewHolder and onViewRecycled, used to route cache callbacks,
     * refreshes and PageView placement.
     */
    private ArrayList<ViewHolder> holders = new ArrayList<>();
    private boolean singlePage;
    /**
     * Cached count that changes only through updateItemCount or notifyCountChanged, so
     * RecyclerView sees a fixed value between those calls.
     */
    private int itemCount;

    private PageCache cache;
    private PageView pageView;
    private PageState state;
    private Listener listener;
    private OmfParser parser;

    PageAdapter(OmfParser parser, PageState state, PageCache cache, boolean singlePage) {
        this.parser = parser;
        this.state = state;
        this.cache = cache;
        this.singlePage = singlePage;
        updateItemCount();
        // Stable ids come from getItemId, which folds the display mode into the id.
        setHasStableIds(true);
    }

    /**
     * Starts the full-size load for any holder that has not requested it yet, and rechecks which
     * holder should host the PageView.
     */
    void refreshViews() {
        for (ViewHolder holder : holders) {
            holder.loadImages(false);
            attachPageView(holder);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A holder can be bound again without being recycled first, so it is added only once.
        if (!holders.contains(holder)) {
            holders.add(holder);
        }

        List<OmfPage> pages;
        // In paired mode the position selects a whole spread; otherwise it is used directly as a
        // page index.
        if (isPaired()) {
            pages = parser.getSpread(position);
        } else {
            pages = new ArrayList<>(1);
            pages.add(parser.getPage(position));
        }

        holder.bindPages(pages);
        attachPageView(holder);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final FrameLayout layout = new FrameLayout(parent.getContext());
        layout.setClipChildren(false);
        final PageClickableMapView mapView = new PageClickableMapView(parent.getContext(), state);
        final PageImageView imageView = new PageImageView(parent.getContext(), state);

        imageView.setListener(new PageImageView.Listener() {
            @Override
            public void onScale(float scale) {
            }

            @Override
            public void onPageTouch(View view, MotionEvent event){
                listener.onPageTouch(view,event);
            }
        });

        imageView.setOnScrollListener(new SubsamplingScaleImageView.OnScrollListener() {
            @Override
            public void onScroll() {
                listener.onImageScrolled(imageView);
            }
        });
        mapView.setListener(new PageClickableMapView.Listener() {
            @Override
            public void onRectClicked(PageClickableMapRectView rectView) {
                listener.onRectClicked(rectView);
            }
        });
        imageView.setTag("imageView");
        layout.addView(imageView);
        layout.addView(mapView);

        imageView.setLinkedClickableMapView(mapView);
        return new ViewHolder(layout, imageView, mapView, parent.getContext());
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        holders.remove(holder);
        holder.bindPages(null);
        // ViewGroup.removeView does nothing when pageView is not a child of this container.
        holder.container.removeView(pageView);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public long getItemId(int position) {
        // Bit 32 marks paired mode and bit 33 marks split mode, so changing either mode gives
        // every item a new id. For example, position 5 with both modes on gives 5 + 4294967296 +
        // 8589934592 = 12884901893.
        long id = position;
        if (isPaired()) {
            id |= 1L << 32;
        }
        if (isSplit()) {
            id |= 1L << 33;
        }
        return id;
    }

    void setPageView(PageView pageView) {
        this.pageView = pageView;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reports only the new tail as inserted. For example, growing from 10 to 14 items notifies 4
     * insertions starting at position 10.
     */
    void notifyCountChanged() {
        int previous = itemCount;
        itemCount = computeItemCount();
        notifyItemRangeInserted(previous, itemCount - previous);
    }

    void updateItemCount() {
        itemCount = computeItemCount();
    }

    /**
     * getLoadIndex is used as the count of loaded pages. In paired mode the count becomes the
     * number of the last loaded page plus one; for example, 9 loaded pages whose last page has
     * number 4 give 5 items.
     */
    private int computeItemCount() {
        int count = parser.getLoadIndex();
        if (isPaired() && count != 0) {
            count = parser.getPage(count - 1).getNumber() + 1;
        }
        return count;
    }

    private boolean isPaired() {
        return state.isPaired() && !singlePage;
    }

    private boolean isSplit() {
        return state.isSplit() && !singlePage;
    }

    /**
     * Receives every sample-4 load the cache completes. It stores the measured size on the page,
     * then shows the bitmap in the first bound holder that contains that page and stops searching.
     */
    @Override
    public void onBitmapLoaded(int pageIndex, Bitmap bitmap, int width, int height) {
        if (width * height != 0) {
            OmfPage page = parser.getPage(pageIndex);
            page.setWidth(width);
            page.setHeight(height);
        }

        for (ViewHolder holder : holders) {
            if (holder.pages == null) continue;
            for (OmfPage page : holder.pages) {
                if (page.getIndex() == pageIndex) {
                    holder.imageView.setBitmap(4, bitmap, pageIndex);
                    return;
                }
            }
        }
    }

    /**
     * Moves the shared PageView only into the holder whose first page is the current page. Because
     * a view can have only one parent, it is first removed from its old parent, and the move is
     * abandoned if that removal throws. An exception while adding is swallowed, which leaves
     * pageView detached.
     */
    private void attachPageView(ViewHolder holder) {
        if (!state.isAttached() || pageView == null || holder.pages == null) return;

        int pageIndex = holder.pages.get(0).getIndex();
        if (pageIndex != state.getCurrentPage()) return;

        ViewGroup parent = (ViewGroup) pageView.getParent();
        if (parent != null) try {
            parent.removeView(pageView);
        } catch (Exception ex) {
            return;
        }

        try {
            holder.container.addView(pageView);
            pageView.setCurrentPage(pageIndex);
        } catch (Exception ex) {
        }
    }

    interface Listener {
        void onPageTouch(View view, MotionEvent event);
        void onRectClicked(PageClickableMapRectView rectView);
        void onImageScrolled(PageImageView imageView);
    }
}
