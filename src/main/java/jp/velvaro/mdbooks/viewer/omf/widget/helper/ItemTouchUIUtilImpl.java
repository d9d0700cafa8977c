/*
 * Two ways to show a list item being moved. The base one only shifts the view by the drag offset
 * and resets it. The newer one also raises an actively dragged view above all its siblings for the
 * gesture and restores its elevation on clear. Both are driven frame by frame through onDraw and
 * finished by clearView.
 */
package jp.velvaro.mdbooks.viewer.omf.widget.helper;

import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.ViewCompat;

import jp.velvaro.mdbooks.viewer.R;
import androidx.recyclerview.widget.RecyclerView;

class ItemTouchUIUtilImpl {
    static class BaseImpl implements ItemTouchUIUtil {
        @Override
        public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            view.setTranslationX(dX);
            view.setTranslationY(dY);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        }

        @Override
        public void clearView(View view) {
            view.setTranslationX(0.0F);
            view.setTranslationY(0.0F);
        }

        @Override
        public void onSelected(View view) {
        }
    }

    static class Api21Impl extends BaseImpl {
        /**
         * Returns the highest elevation among the list's attached children other than the item
         * itself, never below 0. For siblings at 0, 2 and 4 it gives 4, so the dragged item is set
         * to 5.
         */
        private float findMaxElevation(RecyclerView recyclerView, View itemView) {
            int childCount = recyclerView.getChildCount();
            float max = 0.0F;

            for (int i = 0; i < childCount; ++i) {
                View child = recyclerView.getChildAt(i);
                if (child != itemView) {
                    float elevation = ViewCompat.getElevation(child);
                    if (elevation > max) {
                        max = elevation;
                    }
                }
            }

            return max;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (isCurrentlyActive) {
                // Lift the active view above its siblings and remember its original elevation
                Object originalElevation = view.getTag(R.id.k);
                // The tag doubles as a raised-once flag. Without it, a later frame would store the
                // already raised value, and clearView would restore that instead of the original.
                if (originalElevation == null) {
                    originalElevation = ViewCompat.getElevation(view);
                    ViewCompat.setElevation(view, this.findMaxElevation(recyclerView, view) + 1.0F);
                    view.setTag(R.id.k, originalElevation);
                }
            }

            super.onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(View view) {
            Object tag = view.getTag(R.id.k);
            if (tag instanceof Float) {
                ViewCompat.setElevation(view, (Float) tag);
            }

            // The tag is cleared even when no Float was stored, so the next drag records the
            // elevation afresh.
            view.setTag(R.id.k, null);
            super.clearView(view);
        }
    }
}
