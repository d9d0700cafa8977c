/*
 * Implements ScrollAdapter by passing each call straight to the wrapped View. Positions are
 * therefore the view's own scrollX and scrollY in pixels.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.view.View;

public class ViewScrollAdapter implements ScrollAdapter {
    private final View view;

    public ViewScrollAdapter(View view) {
        this.view = view;
    }

    @Override
    public void scrollTo(int x, int y) {
        view.scrollTo(x, y);
    }

    @Override
    public int getScrollX() {
        return view.getScrollX();
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public int getScrollY() {
        return view.getScrollY();
    }
}
