/*
 * Builds the list's views with the default inflater cloned onto a ContextThemeWrapper over the
 * activity with style R.style.a, so that style applies to the list rather than the activity's
 * theme alone.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.ListFragment;

import jp.velvaro.mdbooks.viewer.R;

/**
 * A list fragment shown in the viewer's theme.
 */
public class ThemeListFragment extends ListFragment {
    @NonNull
    @Override
    public LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
        return super.onGetLayoutInflater(savedInstanceState)
                .cloneInContext(new ContextThemeWrapper(requireActivity(), R.style.a));
    }
}
