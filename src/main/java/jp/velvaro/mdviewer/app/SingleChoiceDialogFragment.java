/*
 * Shows a single-choice list dialog built from the "title", "items" and "checked" arguments. It
 * reports the chosen index once OK or Cancel is pressed. Tapping a row only updates selectedIndex.
 * The index goes to the target fragment's onActivityResult when one is set, and otherwise it is
 * posted on AppBus as an ActivityResultEvent.
 */
package jp.velvaro.mdviewer.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class SingleChoiceDialogFragment extends DialogFragment {
	/**
	 * Index reported by sendResult; -1 stands for no choice and is forced on Cancel.
	 */
	private int selectedIndex = -1;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		String title = bundle.getString("title");
		String[] items = bundle.getStringArray("items");
		// Bundle.getInt returns 0 when "checked" is absent, so the first row is preselected by
		// default.
		selectedIndex = bundle.getInt("checked");

		return new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(title)
				.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Taps are only recorded here, and nothing is sent until a button is
						// pressed.
						selectedIndex = which;
					}
				})
				.setPositiveButton(android.R.string.ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendResult();
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedIndex = -1;
								sendResult();
							}
						}).create();
	}

	private void sendResult() {
		int requestCode = getTargetRequestCode();
		Fragment target = getTargetFragment();
		if (target == null) {
			// The chosen index is carried in the result-code slot rather than in data, for example
			// 2 for the third item.
			AppBus.postEvent(new ActivityResultEvent(requestCode, selectedIndex));
		} else {
			target.onActivityResult(requestCode, selectedIndex, null);
		}
	}
}
