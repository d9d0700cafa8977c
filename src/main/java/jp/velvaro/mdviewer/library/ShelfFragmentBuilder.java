/*
 * Builds a ShelfFragment whose arguments Bundle holds "secret", "shelfId" and, when given,
 * "seriesId". injectArguments copies those values back into the fragment's fields and throws
 * IllegalStateException when the Bundle is missing or lacks either required key.
 */
package jp.velvaro.mdviewer.library;

import android.os.Bundle;

import androidx.annotation.NonNull;

public final class ShelfFragmentBuilder {
    /**
     * Every build call made on one builder gives its fragment this same Bundle instance.
     */
    private final Bundle mArguments = new Bundle();

    public ShelfFragmentBuilder(boolean secret, long shelfId) {
        mArguments.putBoolean("secret", secret);
        mArguments.putLong("shelfId", shelfId);
    }

    public static final void injectArguments(@NonNull ShelfFragment fragment) {
        Bundle args = fragment.getArguments();

        if (args == null) {
            throw new IllegalStateException("No arguments set. Have you setup this " + "Fragment with the corresponding FragmentArgs Builder? ");
        }

        if (!args.containsKey("shelfId")) {
            throw new IllegalStateException("required argument shelfId is not set");
        }

        fragment.shelfId = args.getLong("shelfId");

        if (!args.containsKey("secret")) {
            throw new IllegalStateException("required argument secret is not set");
        }

        fragment.secret = args.getBoolean("secret");

        // seriesId is optional. When it is absent the field stays null, which ShelfFragment treats
        // as whole-shelf mode.
        if (args.containsKey("seriesId")) {
            fragment.seriesId = args.getString("seriesId");
        }
    }

    @NonNull
    public static ShelfFragment newShelfFragment(boolean secret, long shelfId) {
        return new ShelfFragmentBuilder(secret, shelfId).build();
    }

    @NonNull
    public ShelfFragment build() {
        ShelfFragment fragment = new ShelfFragment();
        fragment.setArguments(mArguments);

        return fragment;
    }

    public ShelfFragmentBuilder seriesId(@NonNull String val) {
        mArguments.putString("seriesId", val);

        return this;
    }

    @NonNull
    public <F extends ShelfFragment> F build(@NonNull F fragment) {
        fragment.setArguments(mArguments);

        return fragment;
    }
}
