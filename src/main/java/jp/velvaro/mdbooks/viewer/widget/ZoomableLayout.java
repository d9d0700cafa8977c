/*
 * Wraps a single child in a FrameLayout that passes every touch event to a ZoomScrollHelper bound
 * to that child. When the helper reports overscroll or a fling hitting an edge, the layout paints
 * four EdgeEffect glows over the drawn children. The helper's callbacks drive those glows and an
 * optional OnZoomScrollListener, and each callback posts an invalidate so dispatchDraw repaints.
 * setupEffects builds the helper, glows and matrices once a child exists. onLayout,
 * dispatchTouchEvent and the scale accessors use them without null checks, so a child must be
 * present before layout, touch or scale calls.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;

public class ZoomableLayout extends FrameLayout {

    public interface OnZoomScrollListener {
        void onScrollStart();
        void onEdgeAbsorb(int edge);
        void onEdgeRelease(int edge);
    }


    private ZoomScrollHelper scrollHelper;
    /**
     * Indexed by the edge number the helper passes in; the matrices set in onLayout make index 0
     * draw at the left, 1 at the top, 2 at the right and 3 at the bottom.
     */
    private EdgeEffect[] edgeEffects;
    private Matrix[] edgeMatrices;
    private OnZoomScrollListener zoomScrollListener;
    private View.OnTouchListener onTouchListener;

    public ZoomableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A finished glow is skipped entirely, so idle edges cost nothing per frame.
     */
    private void drawEdgeEffect(Canvas canvas, int i) {
        EdgeEffect effect = edgeEffects[i];
        if (effect.isFinished()) {
            return;
        }
        int restore = canvas.save();
        // setMatrix replaces the canvas matrix rather than concatenating, and the
        // save/restoreToCount pair puts the previous one back for the next edge.
        canvas.setMatrix(edgeMatrices[i]);
        // EdgeEffect.draw returns true while the glow is still animating, so another frame is
        // requested until it settles.
        if (effect.draw(canvas)) {
            postInvalidate();
        }
        canvas.restoreToCount(restore);
    }

    /**
     * Each call discards the previous glows and helper and rebinds to child 0, so any glow or
     * gesture state in progress is lost when addView runs again.
     */
    private void setupEffects() {
        if (getChildCount() == 0) {
            return;
        }
        View  target = getChildAt(0);
        edgeEffects = new EdgeEffect[]{new EdgeEffect(getContext()), new EdgeEffect(getContext()), new EdgeEffect(getContext()), new EdgeEffect(getContext())};
        edgeMatrices = new Matrix[]{new Matrix(), new Matrix(), new Matrix(), new Matrix()};

        ViewScrollAdapter scrollAdapter = new ViewScrollAdapter(target);
        scrollHelper = new ZoomScrollHelper(scrollAdapter, new ZoomScrollHelper.OnZoomScrollListener() {
            @Override
            public void onChanged() {
                if (zoomScrollListener != null) {
                    zoomScrollListener.onScrollStart();
                }
            }

            @Override
            public void onOverscroll(int edge, float deltaDistance, float displacement) {
                // The sign is dropped so a pull in either direction adds to the glow.
                deltaDistance = Math.abs(deltaDistance);
                edgeEffects[edge].onPull(deltaDistance, displacement);
                ZoomableLayout.this.postInvalidate();
            }

            @Override
            public void onFlingVelocity(int edge, float velocity) {
                // EdgeEffect.onAbsorb takes an int velocity, so the helper's float is rounded,
                // e.g. 1234.6 becomes 1235.
                edgeEffects[edge].onAbsorb(Math.round(velocity));
                if (zoomScrollListener != null) {
                    zoomScrollListener.onEdgeAbsorb(edge);
                }
                ZoomableLayout.this.postInvalidate();
            }

            @Override
            public void onRelease() {
                // Only edges still animating are released and reported, so onEdgeRelease fires at
                // most once per active edge on each release.
                for (int i = 0; i < edgeEffects.length; ++i) {
                    EdgeEffect edgeEffect = edgeEffects[i];
                    if (!edgeEffect.isFinished()) {
                        edgeEffect.onRelease();
                        if (zoomScrollListener != null) {
                            zoomScrollListener.onEdgeRelease(i);
                        }
                    }
                }
                ZoomableLayout.this.postInvalidate();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupEffects();
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        setupEffects();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after super.onLayout so the helper reads the child's newly laid-out size.
        scrollHelper.updateBounds();
        // Edges 0 and 2 are drawn rotated a quarter turn, so their glow width is the view height;
        // edges 1 and 3 keep the view width.
        edgeEffects[0].setSize(getHeight(), getWidth());
        edgeEffects[1].setSize(getWidth(), getHeight());
        edgeEffects[2].setSize(getHeight(), getWidth());
        edgeEffects[3].setSize(getWidth(), getHeight());

        // For a 400 by 800 view, w is 200 and h is 400. Rotating 90 degrees about (200,200) maps
        // (x,y) to (400−y, x), so edge 2's top line lands on x=400, the right edge. Edge 0 first
        // flips y to 400−y, so its top line lands on x=0, the left edge. Edge 3 flips about y=400,
        // moving the top line to y=800, the bottom.
        int w = getWidth() / 2;
        int h = getHeight() / 2;
        edgeMatrices[0].setRotate(90, w, w);
        edgeMatrices[2].setRotate(90, w, w);
        edgeMatrices[0].preScale(1, -1, 0, w);

        edgeMatrices[3].setScale(1, -1, 0, h);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawEdgeEffect(canvas, 0);
        drawEdgeEffect(canvas, 1);
        drawEdgeEffect(canvas, 2);
        drawEdgeEffect(canvas, 3);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        scrollHelper.onTouchEvent(ev);
        // While the helper owns a gesture, children get ACTION_CANCEL instead of the real action
        // so they drop any press or click they were tracking.
        if (scrollHelper.isFlinging() || scrollHelper.isScaling() || scrollHelper.isDoubleTapping() || scrollHelper.isScrolling()) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        postInvalidate();

        // The result from the children is ignored and true is always returned, so this layout
        // keeps receiving the whole event stream for the helper.
        super.dispatchTouchEvent(ev);
        if (onTouchListener != null) {
            onTouchListener.onTouch(this, ev);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setDoubleTapToScale(float scale) {
        scrollHelper.setDoubleTapZoom(scale);
    }

    public float getDoubleTapToScale() {
        return scrollHelper.getDoubleTapZoom();
    }

    public void setMaxScale(float maxScale) {
        scrollHelper.setMaxScale(maxScale);
    }

    public float getMaxScale() {
        return scrollHelper.getMaxScale();
    }

    public void setMinScale(float minScale) {
        scrollHelper.setMinScale(minScale);
    }

    public float getMinScale() {
        return scrollHelper.getMinScale();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    public View.OnTouchListener getOnTouchListener() {
        return onTouchListener;
    }

    public void setOnZoomScrollListener(OnZoomScrollListener listener) {
        this.zoomScrollListener = listener;
    }

    public OnZoomScrollListener getOnZoomScrollListener() {
        return zoomScrollListener;
    }
}
