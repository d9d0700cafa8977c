/*
 * Shows the book's bookmarks as a thumbnail grid and lets the user jump to one or delete one.
 * onCreate reads the Book argument and gets its Storage, and onAttach finds the PageViewer
 * fragment used for thumbnails. onCreateView builds the grid, whose adapter loads the bookmark
 * list. A tap notifies the navigation listener and hands the bookmark to the target fragment as an
 * activity result; a confirmed long press removes it from storage, reloads the list and posts the
 * removal through StorageProxy.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import java.util.List;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.Bookmark;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.model.StorageProxy;

@FragmentWithArgs
public class BookmarkFragment extends Fragment implements NavigationListener {

    /**
     * Filled by injectArguments in onCreate from the "book" entry that BookmarkFragmentBuilder
     * puts in the arguments.
     */
    @Arg Book book;

    private BookmarkAdapter adapter;

    private Storage storage;
    /**
     * Shared state: the adapter reads it on every call, and deleteBookmark replaces it with a
     * fresh list after a removal.
     */
    private List<? extends Bookmark> bookmarks;
    private PageViewer pageViewer;
    /**
     * Stays null unless setNavigationListener is called; onSelectedItemBookmarkList checks for
     * null before forwarding.
     */
    private NavigationListener navigationListener = null;

    public void setNavigationListener(NavigationListener listener) {
        navigationListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Looks up the viewer in the parent fragment's manager, so this fragment must be nested in
        // a parent. The cast fails if the fragment found is not a PageViewer, and if none is found
        // pageViewer stays null for getView.
        pageViewer = (PageViewer)getParentFragment().getFragmentManager().findFragmentById(R.id.m);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before book is read on the next line; it throws IllegalStateException when the
        // arguments or the "book" key are missing.
        BookmarkFragmentBuilder.injectArguments(this);

        this.storage = book.createStorage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wraps the activity in the theme resource so views inflated through the cloned inflater
        // use that theme.
        Context context = new ContextThemeWrapper(getActivity(), R.style.a);
        inflater = inflater.cloneInContext(context);

        // The adapter constructor reads storage.getBookmarks(), so storage must already be set by
        // onCreate.
        adapter = new BookmarkAdapter();

        GridView grid = (GridView)inflater.inflate(R.layout.b, container, false);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new BookmarkSelector());
        grid.setOnItemLongClickListener(new BookmarkRemover());

        return grid;
    }

    @Override
    public void onDisplayTOC() {
    }

    @Override
    public void onDisplayBookmarkList() {
    }

    @Override
    public void onSelectedItemTOC() {
    }

    /**
     * This is the only NavigationListener callback that does anything here; it forwards the event
     * when a listener is set.
     */
    @Override
    public void onSelectedItemBookmarkList() {
        if (navigationListener != null) {
            navigationListener.onSelectedItemBookmarkList();
        }
    }

    private class BookmarkAdapter extends BaseAdapter {

        BookmarkAdapter() {
            bookmarks = storage.getBookmarks();
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return bookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the position, not an identity of the bookmark.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.c, parent, false);
            }
            int id = convertView.getId();
            Object tag = convertView.getTag();


            Bookmark bookmark = (Bookmark)getItem(position);

            // The view's id and tag remember which position and bookmark it was last bound to
            if (id != position || tag != bookmark) {
                ImageView imageView = convertView.findViewById(R.id.h);

                // When the viewer binds a thumbnail, the label is cleared. Otherwise the label
                // shows the 1-based position, for example position 0 shows "1".
                if (!pageViewer.bindThumbnail(imageView, bookmark)) {
                    ((TextView)convertView.findViewById(R.id.N)).setText(String.valueOf(position + 1));
                } else {
                    ((TextView)convertView.findViewById(R.id.N)).setText(null);
                }

                // Storing position and bookmark lets a later getView for the same pair return the
                // view without rebinding the thumbnail.
                convertView.setId(position);
                convertView.setTag(bookmark);
            }

            return convertView;
        }

    }

    private class BookmarkSelector implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bookmark bookmark = (Bookmark)parent.getItemAtPosition(position);
            // The navigation listener is notified before the result is delivered.
            onSelectedItemBookmarkList();

            Intent intent = new Intent();
            intent.putExtra("pageLocator", bookmark);
            Fragment targetFragment = getTargetFragment();
            // The bookmark travels as the "pageLocator" extra with result code 0, delivered
            // straight to the target fragment, which must have been set on this fragment.
            targetFragment.onActivityResult(getTargetRequestCode(), 0, intent);
        }

    }

    private class BookmarkRemover implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final Bookmark bookmark = (Bookmark)parent.getItemAtPosition(position);

            new MaterialDialog.Builder(getActivity())
                    .cancelable(true)
                    .title(R.string.g)
                    .positiveText(R.string.i)
                    .negativeText(R.string.d)
                    .negativeColor(getActivity().getResources().getColor(R.color.c))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            deleteBookmark(bookmark);
                        }
                    }).show();

            // Returning true consumes the long press, so no item click follows it.
            return true;
        }

        private void deleteBookmark(Bookmark bookmark) {
            storage.removeBookmark(bookmark);
            // Reloads from storage rather than editing the old list, so the grid reflects the
            // storage's current contents and order.
            bookmarks = storage.getBookmarks();
            // Redraws the grid from the reloaded list; the id/tag check in getView rebinds rows
            // whose bookmark changed.
            adapter.notifyDataSetChanged();
            // The removal is broadcast only after storage and the local list are updated.
            StorageProxy.postBookmarkRemoved(bookmark);
        }

    }

}
