/*
 * Keeps the checked state of adapter positions in a SparseBooleanArray that holds only checked
 * positions. Its size is therefore the checked count, and its keys are the checked positions in
 * ascending order. A single toggle notifies one item; clearing or a bulk set notifies the whole
 * data set.
 */
package jp.velvaro.mdviewer.library;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter whose items can be checked, as a ListView's choice mode does.
 */
public abstract class CheckableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Keyed by position, not item id, so it must be cleared or reset when items are inserted,
     * removed or moved.
     */
    private final SparseBooleanArray checked = new SparseBooleanArray();

    public void setItemChecked(int position, boolean value) {
        if (value) {
            checked.put(position, true);
        } else {
            checked.delete(position);
        }
        notifyItemChanged(position);
    }

    public boolean isItemChecked(int position) {
        return checked.get(position);
    }

    public int getCheckedItemCount() {
        return checked.size();
    }

    public void clearChoices() {
        checked.clear();
        notifyDataSetChanged();
    }

    public long[] getCheckedItemIds() {
        long[] ids = new long[checked.size()];
        for (int i = 0; i < ids.length; i++) {
            // Each checked position is mapped through getItemId. With RecyclerView's default
            // getItemId, each id comes back as NO_ID.
            ids[i] = getItemId(checked.keyAt(i));
        }
        return ids;
    }

    public int[] getCheckedItemPositions() {
        int[] positions = new int[checked.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = checked.keyAt(i);
        }
        return positions;
    }

    /** Checks exactly the given positions; null checks none. */
    public void setCheckedItemPositions(int[] positions) {
        checked.clear();
        if (positions != null) {
            for (int position : positions) {
                checked.put(position, true);
            }
        }
        notifyDataSetChanged();
    }
}
