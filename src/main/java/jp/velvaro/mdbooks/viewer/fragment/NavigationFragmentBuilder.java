/*
 * Carries NavigationFragment's arguments in a Bundle: the constructor writes them under fixed
 * keys, build attaches the bundle to a new fragment, and injectArguments, called from the
 * fragment's onCreate, reads them back into its fields.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.os.Bundle;

import java.util.ArrayList;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

/**
 * Makes a {@link NavigationFragment} with its arguments, and reads them back into it.
 */
public final class NavigationFragmentBuilder {
    private final Bundle bundle = new Bundle();

    public static NavigationFragment create(Book book, boolean bookmarkEnabled, boolean highlightEnabled,
                                            boolean isTextViewer, ArrayList<PageLocator> pageLocators) {
        return new NavigationFragmentBuilder(book, bookmarkEnabled, highlightEnabled, isTextViewer, pageLocators).build();
    }

    public NavigationFragmentBuilder(Book book, boolean bookmarkEnabled, boolean highlightEnabled,
                                     boolean isTextViewer, ArrayList<PageLocator> pageLocators) {
        // These keys must match those read in injectArguments; a key renamed on one side only
        // gives false or null on the other.
        bundle.putSerializable("book", book);
        bundle.putBoolean("bookmarkEnabled", bookmarkEnabled);
        bundle.putBoolean("highlightEnabled", highlightEnabled);
        bundle.putBoolean("isTextViewer", isTextViewer);
        bundle.putSerializable("pageLocators", pageLocators);
    }

    public NavigationFragment build() {
        NavigationFragment fragment = new NavigationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    public static void injectArguments(NavigationFragment target) {
        Bundle bundle = target.getArguments();
        if (bundle == null) {
            // Thrown when the fragment was made without build, since it then has no arguments to
            // read.
            throw new IllegalStateException("No arguments set. Have you set up this Fragment with the corresponding FragmentArgs Builder? ");
        }
        target.book = (Book) bundle.getSerializable("book");
        target.bookmarkEnabled = bundle.getBoolean("bookmarkEnabled");
        target.highlightEnabled = bundle.getBoolean("highlightEnabled");
        target.isTextViewer = bundle.getBoolean("isTextViewer");
        // The cast holds because the constructor stored an ArrayList of PageLocator under this
        // key.
        target.pageLocators = (ArrayList<PageLocator>) bundle.getSerializable("pageLocators");
    }
}
