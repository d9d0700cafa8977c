/*
 * Shows a text-input dialog prefilled from the "title" and "text" arguments and reports the
 * outcome the way an activity result would be reported. OK sends RESULT_OK with the typed text,
 * and Cancel sends RESULT_CANCELED with no data. Each result goes to the target fragment's
 * onActivityResult when one is set. Otherwise it is posted on AppBus as an ActivityResultEvent
 * with the same request code.
 */
package jp.velvaro.mdviewer.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class EditTextDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fragment must be given an arguments bundle before it is shown; a null bundle fails
		// on the next line.
		Bundle bundle = getArguments();
		final String title = bundle.getString("title");
		String defaultText = bundle.getString("text");

		final EditText editText = new EditText(getActivity());
		editText.setText(defaultText);
		// Selecting the prefilled text lets the first keystroke replace it instead of appending.
		editText.selectAll();

		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(title)
				.setView(editText)
				.setPositiveButton(android.R.string.ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = editText.getText().toString();
						sendTextResult(text);
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sendCancelResult();
							}
						}).create();

		// The keyboard request waits for onShow so that the EditText is already in a displayed
		// window when it is made.
		alertDialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            	// キーボード表示
            	InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);  
                inputMethodManager.showSoftInput(editText, 0);
            }
        });
		
		return alertDialog;
	}

	/**
	 * Cancel carries no Intent, so receivers get null data alongside RESULT_CANCELED.
	 */
	private void sendCancelResult() {
		int requestCode = getTargetRequestCode();
		Fragment target = getTargetFragment();
		// With no target fragment set, the result falls back to the app-wide bus so a subscriber
		// can still receive it.
		if (target == null) {
			AppBus.postEvent(new ActivityResultEvent(requestCode, Activity.RESULT_CANCELED));
		} else {
			target.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		}
	}
	
	private void sendTextResult(String str) {
		// The typed text travels as the Intent's action string, so receivers read it back with
		// getAction().
		Intent intent = new Intent(str);
		int requestCode = getTargetRequestCode();
		Fragment target = getTargetFragment();
		if (target == null) {
			AppBus.postEvent(new ActivityResultEvent(requestCode, Activity.RESULT_OK, intent));
		} else {
			target.onActivityResult(requestCode, Activity.RESULT_OK, intent);
		}
	}
}
