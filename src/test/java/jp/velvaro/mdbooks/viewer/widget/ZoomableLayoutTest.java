/*
 * Lays out a 200 px child at a 100 px margin inside a 400 px ZoomableLayout and doubles its scale.
 * It then feeds a horizontal drag and checks that the child's translation follows the finger
 * without being clamped.
 */
package jp.velvaro.mdbooks.viewer.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomableLayoutTest {
    @Test
    public void aZoomedChildPlacedAwayFromTheCornerPansFreelyWithinItsBox() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ZoomableLayout layout = new ZoomableLayout(activity, null);
        View child = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 200);
        params.leftMargin = 100;
        params.topMargin = 100;
        child.setLayoutParams(params);
        layout.addView(child);
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 400);
        child.setScaleX(2);
        child.setScaleY(2);

        // A drag of 60 px to the right; at twice the size the child may move 100 px either way.
        float[] xs = {200, 230, 260, 260};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // Events are 20 ms apart and all at y 200, so the x positions give a total move of 260
            // − 200 = 60 px with no vertical motion. Each event is dispatched to the layout, not
            // to the child.
            layout.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, actions[i], xs[i], 200, 0));
        }
        // The 0.5 tolerance allows for float rounding as the move deltas accumulate.
        assertEquals(60, child.getTranslationX(), 0.5);
        assertEquals(0, child.getTranslationY(), 0.5);
    }
}
