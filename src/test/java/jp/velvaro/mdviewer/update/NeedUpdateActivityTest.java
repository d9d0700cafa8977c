/*
 * Checks the update screen. Its text shows the app's version label, and its button starts a view
 * intent for the app's store page. Back sends the whole task to the background.
 */
package jp.velvaro.mdviewer.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.velvaro.mdviewer.R;

@RunWith(RobolectricTestRunner.class)
public class NeedUpdateActivityTest {
    @Test
    public void showsVersionOpensStoreAndBackMovesTaskBack() {
        NeedUpdateActivity activity = Robolectric.setupActivity(NeedUpdateActivity.class);
        assertEquals("1.18.2 91c9175b", ((TextView) activity.findViewById(R.id.textView)).getText().toString());

        // The store intent identifies the app by the id query parameter.
        activity.findViewById(R.id.button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.example.viewer", store.getData().getQueryParameter("id"));

        // Back does not simply finish the screen; the shadow records that the task was moved to
        // the back.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
