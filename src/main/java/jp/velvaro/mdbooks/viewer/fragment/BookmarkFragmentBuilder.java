package jp.velvaro.mdbooks.viewer.fragment;

import android.os.Bundle;

import jp.velvaro.mdbooks.viewer.Book;

/**
 * Stores the book under "book", the key injectArguments reads back.
 */
public final class BookmarkFragmentBuilder {

    private final Bundle bundle = new Bundle();

    /**
     * Creates a {@link BookmarkFragment} for the given book.
     */
    public static BookmarkFragment create(Book book) {
        return new BookmarkFragmentBuilder(
                book
        ).build();
    }

    /**
     * Creates a new BookmarkFragmentBuilder.
     */
    public BookmarkFragmentBuilder(Book book) {
        // The Book must be serializable for the bundle to accept it and for the fragment state to
        // be saved.
        bundle.putSerializable("book", book);
    }

    public BookmarkFragment build() {
        BookmarkFragment fragment = new BookmarkFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the arguments of {@code target} back into its fields.
     *
     * @param target into which the argument values will be injected.
     */
    public static final void injectArguments(BookmarkFragment target) {
        Bundle bundle = target.getArguments();
        if (bundle == null) {
            throw new IllegalStateException("No arguments set. Have you set up this Fragment with the corresponding FragmentArgs Builder? ");
        }

        
        if (!bundle.containsKey("book")) {
          throw new IllegalStateException("required argument book is not set");
        }
        target.book = (Book) bundle.getSerializable("book");
    }

}
