/*
 * Contract for how a dragged or swiped list item looks: its selection, drawing under or over the
 * list at an offset, and the reset afterwards.
 */
package jp.velvaro.mdbooks.viewer.omf.widget.helper;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemTouchUIUtil {
    void onSelected(View view);

    void clearView(View view);

    void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive);

    void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive);
}
