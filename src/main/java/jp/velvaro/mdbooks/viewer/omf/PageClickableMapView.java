/*
 * Overlays invisible touch targets on a page image so that taps on the clickable regions of the
 * shown pages reach a listener. setPages supplies the pages, the spread flags and the
 * PageImageView. rebuildRects then clears the overlay and, for each page whose clickable map has
 * rects, addRectViews sizes the overlay to the image's scaled size and adds one rect view per map
 * rect, shifted onto the right-hand page in dual-page mode. Rebuilds run on size changes and on
 * layout passes whose frame changed. While rect views exist, multi-finger gestures are handed to
 * the image view so pinch and pan still work over the targets.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.PageSpread;

@SuppressLint("ViewConstructor")
public class PageClickableMapView extends FrameLayout {
    private boolean reversed;
    private boolean dualPage;
    /**
     * Set when any rect view is added and cleared by rebuildRects; it decides whether
     * multi-pointer events are forwarded to the image view.
     */
    public boolean hasClickableRects = false;
    private PageState pageState;
    private PageImageView imageView;

    private List<OmfPage> pages;
    private ArrayList<Integer> pageIndexes;
    private Context context;
    /**
     * Holds one empty Rect per page, refilled by setPages; addRectViews reads the image view's own
     * page rect map instead of this field.
     */
    private Map<OmfPage, Rect> pageRects;
    interface Listener {
        void onRectClicked(PageClickableMapRectView rect);
    }
    /**
     * Reports a click when a finger lifts from a rect view whose touchState is 1, and consumes
     * that event; any other event returns false so it keeps propagating.
     */
    class ClickableMapTouchListener implements OnTouchListener {
        /**
         * Copied from the outer listener when each rect view is built, so setListener has to be
         * called before rebuildRects for new rect views to report clicks.
         */
        public Listener callback;
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            PageClickableMapRectView rectView = (PageClickableMapRectView)view;
            if (MotionEvent.ACTION_UP == motionEvent.getAction() && rectView.touchState == 1) {
                callback.onRectClicked(rectView);
                return true;
            }
            return false;
        }
    }
    private Listener listener;
    private float density;
    private Rect clipRect;
    private Rect hitRect;
    private Rect bounds;
    private int minTouchSizePx;

    public PageClickableMapView(Context context, PageState pageState) {
        super(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        this.setLayoutParams(params);
        this.pageState = pageState;
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;

        pageRects = new HashMap<>(2);

        clipRect = new Rect();
        hitRect = new Rect();
        hitRect = new Rect();
        bounds = new Rect();
        // This is 16 dp converted to pixels, for example 32 px at density 2.0.
        minTouchSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        pageIndexes = new ArrayList<>(2);
    }

    /**
     * Map rect coordinates are taken in the overlay's own space, which is why the overlay is first
     * resized to the image's scaled width and height and centred over it before any rect view is
     * added.
     */
    public void addRectViews(OmfPage omfPage, PageClickableMap clickMap)
    {
        Map<OmfPage, Rect> pageRects = this.imageView.getPageRectMap();

        float scaledWidth = this.imageView.getSWidth();
        float scaledHeight = this.imageView.getSHeight();

        float scale = this.imageView.getScale();
        int imageWidth = this.imageView.getMeasuredWidth();
        int imageHeight = this.imageView.getMeasuredHeight();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);

        params.width = Math.round(scaledWidth);
        params.height = Math.round(scaledHeight);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.gravity = Gravity.CENTER;

        this.setClipChildren(false);
        this.setX(0);
        this.setY(0);
        this.setLayoutParams(params);

        int margin = 0;
        // Every page rect wider than 100 px gets the full set of clickMap's rects, so narrower
        // page rects add nothing.
        for (Map.Entry<OmfPage, Rect> entry : pageRects.entrySet()) {
            Rect pageRect = entry.getValue();

            int width = pageRect.right - pageRect.left;
            if (width > 100) {
                // Rects of the right-hand page in a two-page spread are shifted by the page width
                int pageMargin = 0;
                if (this.dualPage) {
                    if (this.reversed? omfPage.getSpread() == PageSpread.RIGHT : omfPage.getSpread() == PageSpread.RIGHT) {
                        pageMargin = width;
                    }
                }

                for (int i = 0; i < clickMap.rects.size(); i++) {
                    hasClickableRects = true;
                    PageClickableMapRectView view = new PageClickableMapRectView(context);
                    PageClickableMapRect rect = clickMap.rects.get(i);
                    view.rect = rect;

                    FrameLayout.LayoutParams rectParams = new FrameLayout.LayoutParams(0, 0);

                    // The map rect's right and bottom become the view's width and height, and its
                    // left and top become the margins. Example: left 10.4, top 20.6, right 50,
                    // bottom 30 on a right-hand page rect 540 px wide gives a 50 by 30 view at
                    // leftMargin 550 and topMargin 21.
                    rectParams.width = Math.round(rect.right);
                    rectParams.height = Math.round(rect.bottom);
                    rectParams.leftMargin = Math.round(rect.left) + pageMargin;
                    rectParams.topMargin = Math.round(rect.top) + margin;

                    view.setMinimumWidth(rectParams.width);
                    view.setMinimumHeight(rectParams.height);
                    view.setLayoutParams(rectParams);
                    view.setClickable(false);
                    // With alpha 0 the white target stays invisible while it still receives
                    // touches through its listener.
                    view.setAlpha(0);
                    view.setBackgroundColor(Color.WHITE);

                    ClickableMapTouchListener touchListener = new ClickableMapTouchListener();
                    touchListener.callback = this.listener;
                    view.setOnTouchListener(touchListener);

                    this.addView(view);
                    view.measure(rectParams.width, rectParams.height);
                    view.invalidate();
                    view.requestLayout();
                }
            }

            this.invalidate();
            this.requestLayout();
        }
    }


    /**
     * Removing all children first keeps repeated rebuilds from stacking duplicate rect views.
     * Nothing is added until setPages has supplied both the image view and the pages, and the
     * image view is told after each page's rects are added.
     */
    public void rebuildRects() {
        this.removeAllViews();
        this.hasClickableRects = false;
        if (this.imageView != null && this.pages != null) {
            for (OmfPage omfPage : this.pages) {
                PageClickableMap rects = omfPage.getClickableMap();
                if (rects != null && rects.hasRects()) {
                    this.addRectViews(omfPage, rects);
                    this.imageView.onMapRectsAdded();
                }
            }
        }
    }

    /**
     * Has to run before rebuildRects can add anything. A null list leaves the rect map empty and
     * makes later rebuilds add nothing.
     */
    public void setPages(List<OmfPage> pages, boolean dualPage, boolean reversed, PageImageView imageView) {
        this.pages = pages;
        this.dualPage = dualPage;
        this.reversed = reversed;

        this.imageView = imageView;
        this.pageRects.clear();

        if (pages == null) {
            return;
        }
        for (OmfPage page : pages) {
            Rect rect = new Rect();
            pageRects.put(page, rect);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (hasClickableRects) {
            if (e.getPointerCount() > 1) {
                this.imageView.dispatchTouchEvent(e);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rects are rebuilt when the overlay's frame changed, since rebuilding lays it out again.
        // The image view is asked to update its map layout 400 ms later, on the looper of the
        // thread running onLayout.
        if (changed) {
            this.rebuildRects();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (imageView != null) {
                    imageView.updateMapLayout();
                }
            }
        }, 400);
        // super.onLayout runs after the rebuild so that rect views added in this pass are laid out
        // in the same pass.
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Targets are placed from the image's scaled size, so a resize has to rebuild them.
        this.rebuildRects();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Multi-pointer events that reach the overlay itself also go to the image view; the
        // overlay never consumes a touch here.
        if (this.hasClickableRects) {
            if (e.getPointerCount() > 1) {
                this.imageView.dispatchTouchEvent(e);
            }
            return false;
        }
        return false;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPageState(PageState pageState) {
        this.pageState = pageState;
    }
}
