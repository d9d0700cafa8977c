/*
 * Lists the book's highlights by their text and lets the user jump to one or delete one. onCreate
 * reads the Book argument, gets its Storage and loads the highlights. onActivityCreated builds a
 * string adapter from each highlight's text, and onViewCreated registers this fragment for long
 * presses. A tap returns the highlight to the target fragment as an activity result; a confirmed
 * long press removes it from storage, reloads the list, drops the row from the adapter and posts
 * the removal through StorageProxy.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.Highlight;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.model.StorageProxy;

@FragmentWithArgs
public class HighlightFragment extends ThemeListFragment implements AdapterView.OnItemLongClickListener {

    /**
     * Filled by injectArguments in onCreate from the "book" argument set by
     * HighlightFragmentBuilder.
     */
    @Arg Book book;

    private ArrayAdapter<String> adapter;

    private Storage storage;
    private List<? extends Highlight> highlights;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HighlightFragmentBuilder.injectArguments(this);

        this.storage = book.createStorage();
        this.highlights = storage.getHighlights();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<String> titles = new ArrayList<>();
        // Each Highlight is used as a PageLocator here. Titles keep the list's order, so a row's
        // position is its index into highlights.
        for (PageLocator locator : highlights) {
            titles.add(locator.getText());
        }

        this.adapter = new ArrayAdapter<>(getActivity(), R.layout.j, titles);
        setListAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Row positions index highlights directly, so the adapter rows and this list must stay in
        // the same order.
        PageLocator highlight = highlights.get(position);

        Intent intent = new Intent();
        intent.putExtra("pageLocator", highlight);
        Fragment targetFragment = getTargetFragment();
        // Result code 0 and the "pageLocator" extra match what BookmarkFragment sends.
        targetFragment.onActivityResult(getTargetRequestCode(), 0, intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        final Highlight highlight = highlights.get(position);

        new MaterialDialog.Builder(getActivity())
                .cancelable(true)
                .title(R.string.g)
                .positiveText(R.string.i)
                .negativeText(R.string.d)
                .negativeColor(getActivity().getResources().getColor(R.color.c))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Storage deletes by id, while the adapter drops the title at the captured
                        // position. ArrayAdapter.remove removes the first row equal to that
                        // string, which is an earlier row if two highlights share the same text.
                        storage.removeHighlight(highlight.getId());
                        highlights = storage.getHighlights();
                        adapter.remove(adapter.getItem(position));

                        StorageProxy.postHighlightRemoved(highlight.getId());
                    }
                }).show();

        // Returning true consumes the long press, so onListItemClick is not also called.
        return true;
    }

}
