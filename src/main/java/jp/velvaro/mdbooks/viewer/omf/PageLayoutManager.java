/*
 * Lays pages out horizontally, one to a screen, because each child fills the whole list by
 * default. Its getCurrentView picks the child whose bounds hold the list's centre point.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays pages out one a screen.
 */
public class PageLayoutManager extends LinearLayoutManager {
    public PageLayoutManager(Context context) {
        // Horizontal and not reversed: the first page is at the left.
        super(context, HORIZONTAL, false);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** The page child over the middle of the list, null when there is none. */
    public View getCurrentView() {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The bounds test is inclusive, so an edge shared by two pages counts for the earlier
            // child.
            if (getDecoratedLeft(child) <= centerX && centerX <= getDecoratedRight(child)
                    && getDecoratedTop(child) <= centerY && centerY <= getDecoratedBottom(child)) {
                return child;
            }
        }
        // When no child covers the centre, the first attached child is returned; null comes only
        // when there are no children.
        return getChildCount() > 0 ? getChildAt(0) : null;
    }
}
