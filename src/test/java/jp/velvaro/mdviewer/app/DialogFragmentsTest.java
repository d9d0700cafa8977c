/*
 * Shows each dialog fragment in a fresh FragmentActivity, presses its buttons, and checks the
 * ActivityResultEvent it posts on the app bus. The Results subscriber is registered before and
 * unregistered after each test, so its list holds only that test's events, in posting order.
 */
package jp.velvaro.mdviewer.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {
    public static class Results {
        final List<ActivityResultEvent> events = new ArrayList<>();

        @Subscribe
        public void onResult(ActivityResultEvent event) {
            events.add(event);
        }
    }

    private final Results results = new Results();

    @Before
    public void register() {
        AppBus.registerSubscriber(results);
    }

    @After
    public void unregister() {
        AppBus.unregisterSubscriber(results);
    }

    /**
     * Sets the arguments before showing, so the fragment can read them when it builds its dialog.
     */
    private AlertDialog show(DialogFragment fragment, Bundle args) {
        fragment.setArguments(args);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        fragment.show(activity.getSupportFragmentManager(), "dialog");
        // Runs the show transaction at once, so getDialog returns the created dialog instead of
        // null.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void editTextDialogPostsTextOrCancel() {
        Bundle args = new Bundle();
        args.putString("title", "Name");
        args.putString("text", "Shelf");
        AlertDialog dialog = show(new EditTextDialogFragment(), args);
        // The EditText is taken as the first child of the dialog's custom view area, where it
        // starts with the text argument.
        EditText editText = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals("Shelf", editText.getText().toString());
        editText.setText("Comics");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the click runs before the events are read.
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, results.events.get(0).resultCode);
        // The edited text comes back as the action of the event's data intent.
        assertEquals("Comics", results.events.get(0).data.getAction());

        // A second fragment with the same arguments. Pressing the negative button posts
        // RESULT_CANCELED as the second event.
        show(new EditTextDialogFragment(), args).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_CANCELED, results.events.get(1).resultCode);
    }

    @Test
    public void singleChoiceDialogPostsChosenIndex() {
        Bundle args = new Bundle();
        args.putString("title", "Sort");
        args.putStringArray("items", new String[] {"Title", "Author", "Added"});
        AlertDialog dialog = show(new SingleChoiceDialogFragment(), args);
        // Selects position 2 ("Added"). The posted result code is that index, not RESULT_OK.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, results.events.get(0).resultCode);
    }
}
