/*
 * Builds the navigation panel in code: a row of tab buttons over a content frame that shows either
 * a plain list of page locator titles or a bookmark or highlight fragment. Arguments are injected
 * in onCreate. onViewCreated adds a headless relay fragment before the first list appears, because
 * the bookmark and highlight fragments target that relay. The table of contents is a ListView
 * added straight into the frame, while the other two are child fragments swapped into it.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

/**
 * The navigation panel: the table of contents, and the bookmarks and highlights when enabled,
 * one tab each. A chosen place goes back to the viewer as the result of request 0, through the
 * enclosing fragments.
 */
public class NavigationFragment extends AdapterFragment {
    /**
     * Filled from the arguments by NavigationFragmentBuilder.injectArguments in onCreate.
     */
    Book book;
    boolean bookmarkEnabled;
    boolean highlightEnabled;
    boolean isTextViewer;
    ArrayList<PageLocator> pageLocators;

    private NavigationListener listener;
    private FrameLayout content;
    private AdapterFragment relay;

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationFragmentBuilder.injectArguments(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // Clickable so touches on the panel's background are consumed rather than reaching views
        // beneath it.
        layout.setClickable(true);
        LinearLayout tabs = new LinearLayout(inflater.getContext());
        layout.addView(tabs);
        content = new FrameLayout(inflater.getContext());
        content.setId(View.generateViewId());
        // Height 0 with weight 1 gives the frame all the height left below the tabs.
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The contents tab is always added; the other two depend on the argument flags.
        addTab(tabs, R.string.navigation_contents, v -> showContents());
        if (bookmarkEnabled) {
            addTab(tabs, R.string.navigation_bookmarks, v -> showBookmarks());
        }
        if (highlightEnabled) {
            addTab(tabs, R.string.navigation_highlights, v -> show(HighlightFragmentBuilder.create(book)));
        }
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Results of the lists come to this fragment through the relay in its own manager.
        relay = new AdapterFragment();
        // commitNow adds the relay at once, so it exists before showContents or any tab sets it as
        // a target.
        getChildFragmentManager().beginTransaction().add(relay, "relay").commitNow();
        showContents();
    }

    private void addTab(LinearLayout tabs, int title, View.OnClickListener onClick) {
        Button tab = new Button(tabs.getContext());
        tab.setText(title);
        tab.setOnClickListener(onClick);
        tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private void showContents() {
        Fragment shown = getChildFragmentManager().findFragmentById(content.getId());
        if (shown != null) {
            // A bookmark or highlight fragment in the frame is removed first, since the ListView
            // added below is not a fragment and no transaction would take it out.
            getChildFragmentManager().beginTransaction().remove(shown).commitNow();
        }
        content.removeAllViews();
        ListView list = new ListView(getContext());
        ArrayList<String> titles = new ArrayList<>();
        for (PageLocator locator : pageLocators) {
            titles.add(locator.getText());
        }
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onSelectedItemTOC();
            }
            Intent result = new Intent();
            result.putExtra("pageLocator", pageLocators.get(position));
            // The chosen locator goes to this fragment's own onActivityResult under request 0 and
            // result code 0, the same request number show gives the other lists.
            onActivityResult(0, 0, result);
        });
        content.addView(list);
        if (listener != null) {
            listener.onDisplayTOC();
        }
    }

    private void showBookmarks() {
        BookmarkFragment bookmarks = BookmarkFragmentBuilder.create(book);
        bookmarks.setNavigationListener(listener);
        show(bookmarks);
        if (listener != null) {
            listener.onDisplayBookmarkList();
        }
    }

    private void show(Fragment list) {
        // replace swaps only fragments, so a ListView added by showContents is cleared by hand
        // first.
        content.removeAllViews();
        // Request 0 tags the list's results for the relay.
        list.setTargetFragment(relay, 0);
        getChildFragmentManager().beginTransaction().replace(content.getId(), list).commitNow();
    }
}
