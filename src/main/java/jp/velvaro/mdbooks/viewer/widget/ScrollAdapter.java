/*
 * Reads and sets a scroll position and exposes the scrolled view.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.view.View;

public interface ScrollAdapter {
    void scrollTo(int x, int y);
    int getScrollX();
    int getScrollY();
    View getView();
}
