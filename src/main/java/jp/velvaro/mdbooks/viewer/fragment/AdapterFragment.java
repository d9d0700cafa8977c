/*
 * Forwards each activity result it receives to its parent fragment, so a parent fragment must
 * exist whenever a result is delivered.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public class AdapterFragment extends Fragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getParentFragment().onActivityResult(requestCode, resultCode, data);
    }

}
