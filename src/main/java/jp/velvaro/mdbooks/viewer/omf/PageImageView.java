package jp.velvaro.mdbooks.viewer.omf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.viewer.omf.subscaleview.SubsamplingScaleImageView;
import jp.velvaro.mdbooks.viewer.parser.OmfPage;

/**
 * Shows one page, or the pages of a spread side by side, zoomable. The best bitmap loaded for
 * each page is kept: a full-size one (sample factor 1) is not replaced by a reduced one.
 */
@SuppressLint("ViewConstructor")
public class PageImageView extends SubsamplingScaleImageView {
    interface Listener {
        void onScale(float scale);

        void onPageTouch(View view, MotionEvent event);
    }

    private final GestureDetector tapDetector;
    private Listener listener;
    private PageClickableMapView mapView;
    private List<OmfPage> pages = new ArrayList<>();
    private boolean reversed;
    private final Map<Integer, Bitmap> bitmaps = new HashMap<>();
    private final Map<Integer, Integer> sampleFactors = new HashMap<>();
    private final Map<OmfPage, Rect> pageRects = new LinkedHashMap<>();

    public PageImageView(Context context, PageState pageState) {
        super(context);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onPageTouch(PageImageView.this, e);
                }
                return true;
            }
        });
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void setLinkedClickableMapView(PageClickableMapView mapView) {
        this.mapView = mapView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScaleChanged(float newScale) {
        if (listener != null) {
            listener.onScale(newScale);
        }
        updateMapLayout();
    }

    /** The pages to show, in reading order; reversed lays them out from right to left. */
    void setPageList(List<OmfPage> pages, boolean paired, boolean reversed) {
        this.pages = pages == null ? new ArrayList<>() : pages;
        this.reversed = reversed;
        bitmaps.clear();
        sampleFactors.clear();
        pageRects.clear();
        recycle();
    }

    void setBitmap(int sampleFactor, Bitmap bitmap, int pageIndex) {
        Integer shown = sampleFactors.get(pageIndex);
        if (bitmap == null || shown != null && shown < sampleFactor || indexOf(pageIndex) < 0) {
            return;
        }
        bitmaps.put(pageIndex, bitmap);
        sampleFactors.put(pageIndex, sampleFactor);
        if (bitmaps.size() == pages.size()) {
            compose();
        }
    }

    private int indexOf(int pageIndex) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getIndex() == pageIndex) {
                return i;
            }
        }
        return -1;
    }

    /** Lays the pages' bitmaps side by side at full page size and shows them. */
    private void compose() {
        List<OmfPage> order = new ArrayList<>(pages);
        if (reversed) {
            java.util.Collections.reverse(order);
        }
        int width = 0;
        int height = 0;
        for (OmfPage page : order) {
            Bitmap bitmap = bitmaps.get(page.getIndex());
            int pageWidth = page.getWidth() > 0 ? page.getWidth() : bitmap.getWidth();
            int pageHeight = page.getHeight() > 0 ? page.getHeight() : bitmap.getHeight();
            pageRects.put(page, new Rect(width, 0, width + pageWidth, pageHeight));
            width += pageWidth;
            height = Math.max(height, pageHeight);
        }
        // A page cache's bitmap stays the cache's: the view must not recycle it. A composed one is the view's.
        if (order.size() == 1 && bitmaps.get(order.get(0).getIndex()).getWidth() == width) {
            setImage(ImageSource.cachedBitmap(bitmaps.get(order.get(0).getIndex())));
        } else {
            Bitmap image = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            canvas.drawColor(Color.WHITE);
            for (OmfPage page : order) {
                canvas.drawBitmap(bitmaps.get(page.getIndex()), null, pageRects.get(page), null);
            }
            setImage(ImageSource.bitmap(image));
        }
    }

    int getPageIndex() {
        return pages.isEmpty() ? 0 : pages.get(0).getIndex();
    }

    int[] getPageIndexes() {
        int[] indexes = new int[pages.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = pages.get(i).getIndex();
        }
        return indexes;
    }

    /** Where each page lies in the image, in image pixels. */
    Map<OmfPage, Rect> getPageRectMap() {
        return pageRects;
    }

    /**
     * Pans a zoomed page by a screen's width or height in the given direction.
     *
     * @return true if the image moved
     */
    boolean panBy(int dx, int dy) {
        PointF center = getCenter();
        if (!isReady() || center == null || getScale() <= getMinScale()) {
            return false;
        }
        float scale = getScale();
        PointF target = new PointF(center.x + dx * getWidth() / scale, center.y + dy * getHeight() / scale);
        target.x = Math.max(getWidth() / 2f / scale, Math.min(getSWidth() - getWidth() / 2f / scale, target.x));
        target.y = Math.max(getHeight() / 2f / scale, Math.min(getSHeight() - getHeight() / 2f / scale, target.y));
        if (Math.abs(target.x - center.x) < 1 && Math.abs(target.y - center.y) < 1) {
            return false;
        }
        setScaleAndCenter(scale, target);
        return true;
    }

    void onMapRectsAdded() {
        updateMapLayout();
    }

    /** Lays the link overlay over the image as it is scaled and moved now. */
    void updateMapLayout() {
        PointF origin = isReady() ? sourceToViewCoord(0, 0) : null;
        if (mapView == null || origin == null) {
            return;
        }
        mapView.setPivotX(0);
        mapView.setPivotY(0);
        mapView.setScaleX(getScale());
        mapView.setScaleY(getScale());
        mapView.setTranslationX(origin.x - mapView.getLeft());
        mapView.setTranslationY(origin.y - mapView.getTop());
    }
}
