/*
 * Checks two custom widgets inside a bare activity. The fitting image view must size itself from a
 * drawable's proportions, and one without an intrinsic size leaves it to plain image view sizing.
 * The toggle image button must read its checked state from layout attributes.
 */
package jp.velvaro.mdviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.velvaro.mdviewer.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void fitImageViewScalesToTheBoundedSideAndLeavesSizelessDrawablesToImageView() {
        FitImageView view = new FitImageView(activity, null);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // A 100x50 bitmap with the width fixed at 200 and the height free: the height follows the
        // aspect ratio, 200 * 50 / 100 = 100.
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // A color drawable has no intrinsic size, so the view measures like a plain image view and
        // takes both exact specs, 200x80.
        view.setImageDrawable(new ColorDrawable(0xff0000ff));
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());
    }

    @Test
    public void toggleImageButtonTakesItsCheckedStateFromTheLayout() {
        // Builds the attribute set that inflation would pass, with checked set to true.
        ToggleImageButton button = new ToggleImageButton(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.checked, "true").build());
        assertTrue(button.isChecked());
    }
}
