package jp.velvaro.mdbooks.viewer.fragment;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * Gives the decor view of the window that shows the viewer.
 */
public interface DecorViewResolver {
    @Nullable
    View getDecorView();
}
