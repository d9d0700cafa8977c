/*
 * Shows a webtoon as one vertical list whose adapter reads each page's bitmap and size from the
 * parser by position. Each holder is scaled to the list's width with the height the image's
 * proportions give. setParser must come before loadContent, or loading is reported as canceled.
 * The parser calls back onPagesReady to refresh the list and the page count. Taps, drags, settled
 * scrolls and pulls past either end go to the viewer listener. A stack of page indexes lets goBack
 * return to pages saved by pushHistory.
 */
package jp.velvaro.mdbooks.viewer.webtoon;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Size;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.fragment.PageViewerFragment;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.parser.WebtoonParser;

/**
 * The webtoon viewer: the book's pages one under another in a vertical list, each as wide as the
 * screen and as tall as its image's proportions make it.
 */
public class WebtoonFragment extends PageViewerFragment implements WebtoonParser.Listener {
    /**
     * The source of the page count, bitmaps and sizes; stopped when the view is destroyed.
     */
    private WebtoonParser parser;
    private PageViewer.Listener viewerListener;
    private RecyclerView list;
    private LinearLayoutManager layoutManager;
    /**
     * Kept from loadContent so that onCreateView can scroll to it when the view is made after
     * loading.
     */
    private PageLocator locator;
    /**
     * Page indexes pushed by pushHistory and popped by goBack, last in first out.
     */
    private final ArrayList<Long> history = new ArrayList<>();

    private class PageHolder extends RecyclerView.ViewHolder {
        PageHolder(ImageView view) {
            super(view);
        }
    }

    private final RecyclerView.Adapter<PageHolder> adapter = new RecyclerView.Adapter<PageHolder>() {
        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView view = new ImageView(parent.getContext());
            // FIT_XY stretches the bitmap to the holder's size, so the height set in
            // onBindViewHolder alone keeps the image's proportions.
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setAdjustViewBounds(true);
            return new PageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            ImageView view = (ImageView) holder.itemView;
            Bitmap bitmap = parser.getBitmap(position);
            Size size = parser.getPageSize(position);
            // Example: a list 1080 wide and an image of 800 by 2400 give a height of 1080 * 2400 /
            // 800 = 3240. Before layout (width 0) or while the size is unknown, the width falls
            // back to MATCH_PARENT and the height to WRAP_CONTENT, and adjustViewBounds sizes the
            // view.
            int width = list.getWidth() > 0 ? list.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
            int height = size != null && list.getWidth() > 0 ? list.getWidth() * size.getHeight() / size.getWidth()
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(new RecyclerView.LayoutParams(width, height));
            view.setImageBitmap(bitmap);
        }

        @Override
        public int getItemCount() {
            // Zero before a parser is set, so the list starts empty.
            return parser == null ? 0 : parser.getPageCount();
        }
    };

    public void setParser(WebtoonParser parser) {
        this.parser = parser;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new list for each view; onDestroyView drops it, so methods that use it check for null.
        list = new RecyclerView(inflater.getContext());
        layoutManager = new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        // A tap goes to the viewer as a tap on a page does; it shows or hides the controls.
        final GestureDetector tapDetector = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewerListener != null) {
                    viewerListener.onPageTap(e.getX(), e.getY());
                }
                return true;
            }
        });
        // Returns false so the list still scrolls; the detector only watches the events.
        list.setOnTouchListener((view, event) -> {
            tapDetector.onTouchEvent(event);
            return false;
        });
        // Pulling on past the last strip, or back past the first, goes over the end of the book.
        list.setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @NonNull
            @Override
            protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, final int direction) {
                return new EdgeEffect(view.getContext()) {
                    @Override
                    public void onPull(float deltaDistance, float displacement) {
                        // isFinished before the pull means a new pull is starting, so
                        // onOverEndPage fires once per pull rather than on each move.
                        boolean firstPull = isFinished();
                        super.onPull(deltaDistance, displacement);
                        if (firstPull && viewerListener != null) {
                            // True when pulling past the bottom (the last strip), false past the
                            // top.
                            viewerListener.onOverEndPage(direction == DIRECTION_BOTTOM);
                        }
                    }
                };
            }
        });
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Once the list settles, the first visible page is reported. If the list can
                // scroll no further down, the end is reached and onPageChanged follows.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && viewerListener != null) {
                    viewerListener.onPageIndexChanged(getPageIndex());
                    if (!recyclerView.canScrollVertically(1)) {
                        viewerListener.onPageChanged();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING && viewerListener != null) {
                    viewerListener.onPageDrag();
                }
            }
        });
        // If the parser and listener are already set when the view is made, counts and readiness
        // are reported now; otherwise onPagesReady reports the counts later.
        if (parser != null && viewerListener != null) {
            viewerListener.onPageCountChanged(getPageCount(), getTotalPageCount());
            viewerListener.onReady();
        }
        // goToLocator ignores a null locator, so a view made before loading stays at the top.
        goToLocator(locator, false);
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Parsing stops with the view. The list is dropped, so scrolling calls do nothing and
        // isReady turns false.
        if (parser != null) {
            parser.stop();
        }
        list = null;
    }

    @Override
    public void onPagesReady() {
        // Without a view only the count is reported; the next onCreateView binds the pages.
        if (list != null) {
            adapter.notifyDataSetChanged();
        }
        if (viewerListener != null) {
            viewerListener.onPageCountChanged(getPageCount(), getTotalPageCount());
        }
    }

    @Override
    public void loadContent(Context context, ContentReader reader, PageLocator locator, String searchWord) {
        // Requires the viewer listener to be set. Without a parser, loading is reported as
        // canceled.
        if (parser == null) {
            viewerListener.onParseFinished(ParseResult.CANCELED, new RuntimeException("Cancelled"));
            return;
        }
        this.locator = locator;
        // The listener is set before start so that page events from the start reach this fragment.
        // The callback passed to start ignores its arguments.
        parser.setListener(this);
        parser.start(reader, (p, error) -> {
        });
        // This jumps at once if the view exists; otherwise the stored locator is used in
        // onCreateView. Success is reported as soon as start returns.
        goToLocator(locator, false);
        viewerListener.onParseFinished(ParseResult.SUCCEEDED, null);
    }

    @Override
    public void goBack() {
        // With an empty history nothing happens; otherwise the last saved page is popped and
        // scrolled to smoothly.
        if (!history.isEmpty()) {
            onPageSelected(history.remove(history.size() - 1), true);
        }
    }

    @Override
    public long getHistorySize() {
        return history.size();
    }

    @Override
    public void pushHistory() {
        // Saves the first visible page.
        history.add(getPageIndex());
    }

    @Override
    public void goToLocator(PageLocator locator, boolean smooth) {
        // A locator that is null or has no page index is ignored.
        if (locator != null && locator.getPageIndex() != null) {
            onPageSelected(locator.getPageIndex(), smooth);
        }
    }

    @Override
    public void onPageSelected(long pageIndex, boolean isSmoothScroll) {
        // Clamps to the last page: with 10 pages, index 15 becomes 9. With no pages, the bound is
        // -1, so the method returns, as it does for a negative index.
        int position = (int) Math.min(pageIndex, getTotalPageCount() - 1);
        if (list == null || position < 0) {
            return;
        }
        // A smooth scroll animates. The other path puts the page's top at the list's top at once.
        if (isSmoothScroll) {
            list.smoothScrollToPosition(position);
        } else {
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
        // The target is reported at once, before a smooth scroll ends; the idle callback reports
        // the settled page again.
        if (viewerListener != null) {
            viewerListener.onPageIndexChanged(position);
        }
    }

    @Override
    public void scrollToPageIndex(long pageIndex, boolean callFromSecond) {
        // callFromSecond is not used; this always scrolls smoothly.
        onPageSelected(pageIndex, true);
    }

    @Override
    public boolean loadImage(ImageView imageView, PageLocator locator) {
        // The locator's page index must not be null. False, with the view left untouched, when
        // there is no parser or no bitmap for the page.
        Bitmap bitmap = parser == null ? null : parser.getBitmap(locator.getPageIndex().intValue());
        if (bitmap == null) {
            return false;
        }
        imageView.setImageBitmap(bitmap);
        return true;
    }

    /** Scrolls by a screen up or down. */
    @Override
    public void scrollByDelta(int deltaSelection) {
        if (list != null) {
            // Moves by whole list heights: with a list 2000 high, -1 scrolls up 2000 pixels.
            list.smoothScrollBy(0, deltaSelection * list.getHeight());
        }
    }

    @Override
    public boolean isRightBinding() {
        return false;
    }

    @Override
    public boolean isSpreadMode() {
        return false;
    }

    /** A webtoon has no spreads. */
    @Override
    public void setPageFlip(boolean pageFlip) {
    }

    @Override
    public void setViewerListener(PageViewer.Listener listener) {
        viewerListener = listener;
    }

    @Override
    public boolean isReady() {
        // Ready as long as the view exists.
        return list != null;
    }

    @Override
    public ParsedContentType getParsedContentType() {
        return ParsedContentType.WEBTOON;
    }

    @Override
    public long getPageIndex() {
        if (layoutManager == null) {
            return 0;
        }
        // A page only partly visible at the top counts as current. The value is -1 (NO_POSITION)
        // when nothing is visible, and that is clamped to 0.
        int position = layoutManager.findFirstVisibleItemPosition();
        return Math.max(position, 0);
    }

    @Override
    public long getPageCount() {
        // There is no separate count of loaded pages; it equals the total.
        return getTotalPageCount();
    }

    @Override
    public long getTotalPageCount() {
        return parser == null ? 0 : parser.getPageCount();
    }

    @Override
    public ArrayList<PageLocator> getPageLocators() {
        // No page locators are built for a webtoon.
        return new ArrayList<>();
    }

    @Override
    public String getCacheData() {
        return null;
    }

    @Override
    public PageLocator getCurrentLocator() {
        // The locator holds only the page index.
        return BasePageLocator.builder().pageIndex(getPageIndex()).build();
    }
}
