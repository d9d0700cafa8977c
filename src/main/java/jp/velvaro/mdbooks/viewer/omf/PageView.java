package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The list of pages, snapping to one page at a time.
 */
public class PageView extends RecyclerView {
    interface Listener {
        void updateViewport();

        void onScrollEnd();
    }

    private Listener listener;
    private int currentPage;

    public PageView(Context context) {
        super(context);
        new PagerSnapHelper().attachToRecyclerView(this);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The page whose holder shows this view. */
    void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /** When the list settles: the pages in view may have changed. */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && listener != null) {
            listener.updateViewport();
            listener.onScrollEnd();
        }
    }
}
