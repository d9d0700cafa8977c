/*
 * Turns touches on the adapter's view into panning, pinch zoom, double-tap zoom and flings,
 * applied as the view's scale and translation. Each movement first sets the translation.
 * clampToBounds then pushes it back inside the limits from getTranslationBounds and passes the
 * excess to the adapter as content scroll. What the adapter did not take goes to the listener as
 * overscroll. The gesture callbacks share anchor fields that are taken when a gesture starts and
 * measured from afterwards, plus a state bit field that onTouchEvent resets for each event and the
 * callbacks set. Flings run on a Scroller, stepped by a runnable that reposts itself through the
 * view until the scroller finishes.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import androidx.core.view.ScaleGestureDetectorCompat;

class ZoomScrollHelper {
    /**
     * State bits. onTouchEvent resets state to idle for each event, callbacks then set one of
     * these, and the is* methods test single bits. Most callbacks assign rather than OR, so
     * usually one bit is set at a time.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_SCROLLING = 1;
    private static final int STATE_PANNING = 2;
    private static final int STATE_SCALING = 4;
    private static final int STATE_FLINGING = 16;
    private static final int STATE_DOUBLE_TAPPING = 8;
    private static final int STATE_INTERRUPTED = 32;

    // Edge codes passed to the listener
    private static final int OVERSCROLL_LEFT = 0;
    private static final int OVERSCROLL_TOP = 1;
    private static final int OVERSCROLL_RIGHT = 2;
    private static final int OVERSCROLL_BOTTOM = 3;

    private final OnZoomScrollListener listener;

    private ScrollAdapter adapter;
    private View view;

    /**
     * Flings start from the origin. scrollRunnable subtracts the current offset from
     * startTranslation each frame.
     */
    private final Scroller scroller;
    private final Runnable scrollRunnable;

    /**
     * Scratch objects reused on every call. getViewBounds and getTranslationBounds return bounds,
     * and clampToBounds and mapPointToView return mappedPoint, so a caller must read a result
     * before the next such call overwrites it.
     */
    private final Matrix inverseMatrix = new Matrix();
    private final RectF bounds = new RectF();
    private final float[] mappedPoint = new float[]{0, 0};

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    private float minScale = 1.f;
    private float maxScale = 5.f;
    private float doubleTapZoom = 2.f;

    /**
     * Anchor of the current gesture: the translation and adapter scroll taken when it starts or
     * re-anchors. Later positions are computed from these plus the total movement since then, not
     * step by step.
     */
    private PointF startTranslation = new PointF();
    private Point scrollOffset = new Point();
    private float startScale;
    /**
     * Pinch start values from onScaleBegin. onScale divides the current span by initialSpan and
     * adds the focus shift from focusPoint to the translation.
     */
    private float initialSpan;
    private PointF focusPoint = new PointF();
    /**
     * Sum of the onScroll distances since the last re-anchor.
     */
    private PointF scrollDelta = new PointF();

    /**
     * Per-axis flags, set once the fling has hit that axis's edge or could not move that way from
     * the start, so each edge's velocity is reported at most once per fling.
     */
    private boolean horizontalEdge;
    private boolean verticalEdge;
    /**
     * Share of the fling speed on the x axis, |vx| / (|vx| + |vy|); the y axis gets the rest.
     */
    private float axisRatio;

    private int state;
    /**
     * When true, the next onScroll takes a fresh anchor. A one-pointer down sets it, and so does
     * the end of a pinch.
     */
    private boolean anchorPending;
    /**
     * Stored by onTouchEvent before the detectors run, because the scale callbacks read its
     * pointer count.
     */
    private MotionEvent lastEvent;

    interface OnZoomScrollListener {
        void onChanged();

        void onRelease();

        /**
         * edge is one of the OVERSCROLL codes. ratio is this step's scroll distance over the
         * view's width or height. point is the touch position on the other axis divided by the
         * view's right or bottom edge.
         */
        void onOverscroll(int edge, float ratio, float point);

        /**
         * Receives an OVERSCROLL edge code as axis, plus the part of the fling's current speed on
         * that axis.
         */
        void onFlingVelocity(int axis, float velocity);
    }

    ZoomScrollHelper(ScrollAdapter adapter, OnZoomScrollListener listener) {
        View view = adapter.getView();
        this.adapter = adapter;
        this.listener = listener;
        this.view = adapter.getView();

        scroller = new Scroller(view.getContext(), null, true);

        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touching during a fling stops it and sets the interrupted bit. onTouchEvent then
                // reports the down as handled and rewrites it as a cancel.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    state |= STATE_INTERRUPTED;
                }
                // Only a one-finger down requests a re-anchor; a second finger leaves any pending
                // request as it is.
                anchorPending |= e.getPointerCount() == 1;
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent momentumMotionEvent, MotionEvent newMotionEvent, float distanceX, float distanceY) {
                // While a pinch is in progress, onScale moves the view instead.
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                if (anchorPending) {
                    scrollDelta.set(0, 0);
                    startTranslation.set(view.getTranslationX(), view.getTranslationY());
                    scrollOffset.set(adapter.getScrollX(), adapter.getScrollY());
                    anchorPending = false;
                }
                // distanceX/Y are the previous position minus the current one, so subtracting the
                // running sum moves the view with the finger.
                scrollDelta.offset(distanceX, distanceY);

                float newTransX = startTranslation.x - scrollDelta.x;
                float newTransY = startTranslation.y - scrollDelta.y;
                view.setTranslationX(newTransX);
                view.setTranslationY(newTransY);

                // Example at scale 2, with the anchor translation at the left limit and
                // scrollOffset.x 0. Dragging 60 px left puts tx 60 past the limit, so
                // clampToBounds holds tx at the limit and asks the adapter for scroll 30. Another
                // 20 px gives 80 past and scroll 40, since both are measured from the same anchor.
                float[] overScroll = clampToBounds();
                // A nonzero result is overscroll the adapter did not absorb, and a positive one
                // maps to the right or bottom code. It is reported only if the axis has any room
                // to move.
                if (overScroll[0] != 0 && hasHorizontalRange() && !scaleDetector.isInProgress()) {
                    int edge = overScroll[0] > 0 ? OVERSCROLL_RIGHT : OVERSCROLL_LEFT;
                    float overscrollRatio = Math.abs(distanceX / view.getWidth());
                    float overScrollPoint = newMotionEvent.getY() / view.getBottom();
                    listener.onOverscroll(edge, overscrollRatio, overScrollPoint);
                }
                if (overScroll[1] != 0 && hasVerticalRange() && !scaleDetector.isInProgress()) {
                    int edge = overScroll[1] > 0 ? OVERSCROLL_BOTTOM : OVERSCROLL_TOP;
                    float overscrollRatio = Math.abs(distanceY / view.getHeight());
                    float overScrollPoint = newMotionEvent.getX() / view.getRight();
                    listener.onOverscroll(edge, overscrollRatio, overScrollPoint);
                }

                state = STATE_SCROLLING;
                listener.onChanged();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Ignores the fling if a callback already set state while this same event was
                // being handled.
                if (state != STATE_IDLE) {
                    return true;
                }
                state = STATE_IDLE;
                startTranslation.set(view.getTranslationX(), view.getTranslationY());
                scrollOffset.set(adapter.getScrollX(), adapter.getScrollY());
                anchorPending = false;

                // The velocities are negated because the runnable subtracts the scroller offset
                // from the translation, so the view still moves the way the finger threw it.
                int vx = Math.round(-velocityX);
                int vy = Math.round(-velocityY);
                // An axis that cannot move in the fling's direction counts as already at its edge,
                // so no edge velocity is reported for it.
                horizontalEdge = !canMoveHorizontally(vx);
                verticalEdge = !canMoveVertically(vy);
                // Example: vx 300 and vy -100 give a total of 400 and an axisRatio of 0.75.
                float totalVelocity = Math.abs(vx) + Math.abs(vy);
                axisRatio = totalVelocity > 0 ? Math.abs(vx) / totalVelocity : 0;

                // The limits are unbounded, so the scroller runs freely and clampToBounds applies
                // the real limits each frame.
                scroller.fling(0, 0, vx, vy, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
                view.post(scrollRunnable);
                state = STATE_FLINGING;
                return true;
            }
        });

        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // Acts only on the second tap's up; down and move events of the double tap are
                // consumed.
                if (e.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }

                if (isScaling()) {
                    return true; // this event ended a one-finger scale gesture
                }

                startTranslation.set(view.getTranslationX(), view.getTranslationY());
                scrollOffset.set(adapter.getScrollX(), adapter.getScrollY());
                anchorPending = false;

                float scale = view.getScaleX();
                // Toggles: any scale above 1 goes back to 1, otherwise the view zooms to
                // doubleTapZoom.
                float nextScale = scale > 1.f ? 1.f : doubleTapZoom;
                float pX = view.getWidth() / 2;
                float pY = view.getHeight() / 2;
                // The pivot moves to the tapped content point without shifting the view on screen.
                // The translation then shifts by the view's centre minus the tap, so the tapped
                // point moves toward the centre.
                float[] mapped = mapPointToView(e.getX(), e.getY());
                setPivotKeepCenter(mapped[0], mapped[1]);
                float newTx = view.getTranslationX() + pX - e.getX();
                float newTy = view.getTranslationY() + pY - e.getY();

                // The end state comes from a trial run: the target scale and translation are
                // applied and clamped, the results are read, and the start values are put back so
                // the animator runs from them.
                float startTx = view.getTranslationX();
                float startTy = view.getTranslationY();
                int startSx = view.getScrollX();
                int startSy = view.getScrollY();

                view.setTranslationX(newTx);
                view.setTranslationY(newTy);
                view.setScaleX(nextScale);
                view.setScaleY(nextScale);
                clampToBounds();
                int endSx = view.getScrollX();
                int endSy = view.getScrollY();
                float endTx = view.getTranslationX();
                float endTy = view.getTranslationY();

                view.setScrollX(startSx);
                view.setScrollY(startSy);
                view.setScaleX(scale);
                view.setScaleY(scale);
                view.setTranslationX(startTx);
                view.setTranslationY(startTy);

                // All six properties animate together over 250 ms, from the restored start values
                // to the clamped end values.
                PropertyValuesHolder sX = PropertyValuesHolder.ofFloat("scaleX", nextScale);
                PropertyValuesHolder sY = PropertyValuesHolder.ofFloat("scaleY", nextScale);
                PropertyValuesHolder tX = PropertyValuesHolder.ofFloat("translationX", endTx);
                PropertyValuesHolder tY = PropertyValuesHolder.ofFloat("translationY", endTy);
                PropertyValuesHolder scX = PropertyValuesHolder.ofInt("scrollX", endSx);
                PropertyValuesHolder scY = PropertyValuesHolder.ofInt("scrollY", endSy);

                ValueAnimator va = ObjectAnimator.ofPropertyValuesHolder(view, sX, sY, tX, tY, scX, scY);
                va.setDuration(250);
                va.start();
                state = STATE_DOUBLE_TAPPING;
                return true;
            }
        });

        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The span ratio, floored at 0.1, times the scale at pinch start, then clamped to
                // [minScale, maxScale]. Example: a span of 200 at start and 300 now with
                // startScale 1.5 gives 2.25.
                float change = Math.max(detector.getCurrentSpan() / initialSpan, 0.1f);
                float newScale = Math.min(Math.max(startScale * change, minScale), maxScale);

                view.setScaleX(newScale);
                view.setScaleY(newScale);

                // Moving the focus pans the view by the same amount, so a two-finger drag moves
                // the content while zooming.
                float factorX = detector.getFocusX() - focusPoint.x;
                float factorY = detector.getFocusY() - focusPoint.y;

                view.setTranslationX(startTranslation.x + factorX);
                view.setTranslationY(startTranslation.y + factorY);
                clampToBounds();

                // Several pointers mark a pinch as panning. A single pointer means the one-finger
                // double-tap-and-drag scale enabled below.
                state = lastEvent.getPointerCount() > 1 ? STATE_PANNING : STATE_SCALING;
                listener.onChanged();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                // Scaling happens around the content point under the focus, and the view stays
                // where it is on screen.
                float[] mapped = mapPointToView(detector.getFocusX(), detector.getFocusY());
                setPivotKeepCenter(mapped[0], mapped[1]);
                startTranslation.set(view.getTranslationX(), view.getTranslationY());
                scrollOffset.set(adapter.getScrollX(), adapter.getScrollY());
                startScale = view.getScaleX();
                initialSpan = detector.getCurrentSpan();
                focusPoint.set(detector.getFocusX(), detector.getFocusY());
                state = lastEvent.getPointerCount() > 1 ? STATE_PANNING : STATE_SCALING;
                listener.onChanged();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Makes the next scroll start from the translation the pinch left rather than the
                // one before it.
                anchorPending = true;
                state = lastEvent.getPointerCount() > 1 ? STATE_PANNING : STATE_SCALING;
                listener.onChanged();
            }
        });
        // Enables one-finger scaling by double-tapping and dragging. These gestures report one
        // pointer, hence STATE_SCALING.
        ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector, true);

        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops reposting once the scroller has finished or been aborted.
                if (!scroller.computeScrollOffset()) {
                    return;
                }
                float newX = startTranslation.x - scroller.getCurrX();
                float newY = startTranslation.y - scroller.getCurrY();

                view.setTranslationX(newX);
                view.setTranslationY(newY);

                float[] result = clampToBounds();
                // When the fling first runs into an edge, reports the part of the current speed on
                // that axis, once per axis. Example: axisRatio 0.75 and speed 200 give 150
                // horizontally and 50 vertically.
                if (result[0] != 0 && !horizontalEdge) {
                    int edge = result[0] > 0 ? OVERSCROLL_RIGHT : OVERSCROLL_LEFT;
                    float currVelocity = scroller.getCurrVelocity();
                    float velocity = currVelocity * axisRatio;
                    listener.onFlingVelocity(edge, velocity);
                    horizontalEdge = true;
                }
                if (result[1] != 0 && !verticalEdge) {
                    int edge = result[1] > 0 ? OVERSCROLL_BOTTOM : OVERSCROLL_TOP;
                    float currVelocity = scroller.getCurrVelocity();
                    float velocity = currVelocity * (1 - axisRatio);
                    listener.onFlingVelocity(edge, velocity);
                    verticalEdge = true;
                }
                // Once both axes have stopped at edges the fling ends, and the next run finds the
                // scroller finished.
                if (horizontalEdge && verticalEdge) {
                    scroller.abortAnimation();
                }
                listener.onChanged();
                view.post(this);
            }
        };
    }

    /**
     * Recomputes the translation limits into the shared bounds rectangle from the current layout
     * and transform.
     */
    void updateBounds() {
        getTranslationBounds();
    }

    /**
     * True when the translation still has room in the direction's sign, where positive needs room
     * above the left limit, or the view itself can scroll that way. A direction of zero never
     * moves.
     */
    private boolean canMoveHorizontally(int direction) {
        if (direction == 0) return false;

        RectF translationBounds = getTranslationBounds();
        boolean viewTranslationFits = direction > 0 ? adapter.getView().getTranslationX() > translationBounds.left : adapter.getView().getTranslationX() < translationBounds.right;
        return viewTranslationFits || view.canScrollHorizontally(direction);
    }

    /**
     * The translation range has positive width only while the scaled view is wider than its
     * layout. At scale 1 this therefore depends on the view's own scrolling.
     */
    private boolean hasHorizontalRange() {
        float width = getTranslationBounds().width();
        return width > 0 || adapter.getView().canScrollHorizontally(1) || adapter.getView().canScrollHorizontally(-1);
    }

    private boolean canMoveVertically(int direction) {
        if (direction == 0) return false;

        RectF translationBounds = getTranslationBounds();
        boolean viewTranslationFits = direction > 0 ? adapter.getView().getTranslationY() > translationBounds.top : adapter.getView().getTranslationY() < translationBounds.bottom;
        return viewTranslationFits || adapter.getView().canScrollVertically(direction);
    }

    private boolean hasVerticalRange() {
        float height = getTranslationBounds().height();
        return height > 0 || adapter.getView().canScrollVertically(1) || adapter.getView().canScrollVertically(-1);
    }

    /**
     * The scale detector must see the event first. It sets the scaling state that onDoubleTapEvent
     * checks on the final up of a one-finger scale.
     */
    boolean onTouchEvent(MotionEvent event) {
        lastEvent = event;
        state = STATE_IDLE;
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // A down that stopped a fling is rewritten as a cancel after both detectors have seen it,
        // so code given this event afterwards sees a cancel.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isFlingInterrupted()) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            listener.onRelease();
        }
        // True when any callback set state during this event.
        return state != STATE_IDLE;
    }

    /**
     * dx is the shift that brings tx into range: positive when tx is below left, negative when
     * above right, zero inside. It is divided by scale because scroll is in unscaled content
     * pixels. Returns the requested scroll minus the adapter's scroll afterwards, in screen
     * pixels, in the shared mappedPoint array.
     */
    private float[] clampToBounds() {
        RectF bounds = getTranslationBounds();
        float tx = view.getTranslationX();
        float ty = view.getTranslationY();

        float dx = Math.max(bounds.left - tx, 0.f) - Math.max(tx - bounds.right, 0.f);
        float dy = Math.max(bounds.top - ty, 0.f) - Math.max(ty - bounds.bottom, 0.f);

        float scale = view.getScaleX();

        float newTx = tx + dx;
        float newTy = ty + dy;

        view.setTranslationX(newTx);
        view.setTranslationY(newTy);

        int newScrollX = scrollOffset.x + Math.round(dx / scale);
        int newScrollY = scrollOffset.y + Math.round(dy / scale);

        adapter.scrollTo(newScrollX, newScrollY);

        mappedPoint[0] = (newScrollX - adapter.getScrollX()) * scale;
        mappedPoint[1] = (newScrollY - adapter.getScrollY()) * scale;

        return mappedPoint;
    }

    /**
     * Rectangle of the view after scale, pivot and translation, in parent coordinates.
     */
    private RectF getViewBounds() {
        View view = adapter.getView();
        // The matrix works in the view's own coordinates; the result is moved to its place in the
        // parent.
        bounds.set(0, 0, view.getWidth(), view.getHeight());
        view.getMatrix().mapRect(bounds);
        bounds.offset(view.getLeft(), view.getTop());

        return bounds;
    }

    /**
     * Limits for the translation. left puts the scaled right edge on the layout right, and right
     * puts the scaled left edge on the layout left. Example: width 100 at left 0, scale 2 around
     * the centre and tx 0 give scaled bounds -50..150 and limits -50..50.
     */
    private RectF getTranslationBounds() {
        View view = adapter.getView();
        RectF viewBounds = getViewBounds();

        float tx = view.getTranslationX();
        float ty = view.getTranslationY();

        // viewBounds is the same bounds object. All arguments are evaluated before set overwrites
        // it.
        bounds.set(tx - viewBounds.right + view.getRight(), ty - viewBounds.bottom + view.getBottom(), tx - viewBounds.left + view.getLeft(), ty - viewBounds.top + view.getTop());
        return bounds;
    }

    /**
     * Maps a point through the inverse of the view's matrix into untransformed view coordinates,
     * which is the space pivots are given in.
     */
    private float[] mapPointToView(float x, float y) {
        mappedPoint[0] = x;
        mappedPoint[1] = y;
        view.getMatrix().invert(inverseMatrix);
        inverseMatrix.mapPoints(mappedPoint);
        return mappedPoint;
    }

    /**
     * A new pivot changes where a scaled view lands, so the centre is measured before and after
     * and the translation makes up the difference. Example: width 100 at scale 2 with pivot 50
     * spans -50..150, and pivot 0 gives 0..200, so the translation drops by 50.
     */
    private void setPivotKeepCenter(float pivotX, float pivotY) {
        RectF bounds = getViewBounds();
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();

        adapter.getView().setPivotX(pivotX);
        adapter.getView().setPivotY(pivotY);

        // Reuses the same rectangle, which is why the old centre was copied out first.
        bounds = getViewBounds();
        float factorX = centerX - bounds.centerX();
        float factorY = centerY - bounds.centerY();

        adapter.getView().setTranslationX(adapter.getView().getTranslationX() + factorX);
        adapter.getView().setTranslationY(adapter.getView().getTranslationY() + factorY);
    }

    /**
     * Read only by onScale; the double tap uses 1 and doubleTapZoom without checking these bounds.
     */
    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getMinScale() {
        return minScale;
    }

    public void setDoubleTapZoom(float zoom) {
        this.doubleTapZoom = zoom;
    }

    public float getDoubleTapZoom() {
        return this.doubleTapZoom;
    }

    boolean isFlinging() {
        return (state & STATE_FLINGING) != 0;
    }

    boolean isDoubleTapping() {
        return (state & STATE_DOUBLE_TAPPING) != 0;
    }

    boolean isScaling() {
        return (state & STATE_SCALING) != 0;
    }

    boolean isScrolling() {
        return (state & STATE_SCROLLING) != 0;
    }

    /**
     * Set by a down that aborted a running fling, and cleared when the next event resets state.
     */
    public boolean isFlingInterrupted() {
        return (state & STATE_INTERRUPTED) != 0;
    }
}
