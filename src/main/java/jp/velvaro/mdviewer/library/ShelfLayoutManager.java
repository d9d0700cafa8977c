/*
 * Grid layout manager whose column count follows the measured width: each measure pass sets the
 * span count to the number of fixed-width items that fit.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ShelfLayoutManager extends GridLayoutManager {
    private int itemWidth;

    public ShelfLayoutManager(Context context, int width) {
        super(context, 1);
        itemWidth = width;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        int width = View.MeasureSpec.getSize(widthSpec);
        // A width of 1080 px with 300 px items gives 3 columns, and a width narrower than one item
        // still gives 1.
        int count = Math.max(width / itemWidth, 1);
        setSpanCount(count);
    }
}
