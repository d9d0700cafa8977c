/*
 * setItems rebuilds every item view, tinting icon and text with whatever tint was set before it,
 * so setImageTintList must come first; each tap reports its item's position.
 */
package jp.unizon.floating;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the floating footer menu library (not served): a row of items, each its icon over
 * its title, tinted with the bar's colours; a tap reports the item's index.
 */
public class FloatingMenuBar extends LinearLayout {
    public interface OnClickListener {
        void onClick(FloatingMenuBar view, int index);
    }

    private ColorStateList tint;
    private OnClickListener listener;

    public FloatingMenuBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setImageTintList(ColorStateList tint) {
        this.tint = tint;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void setItems(FloatingItem... items) {
        removeAllViews();
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setText(items[i].title);
            Drawable icon = items[i].image == null ? null : items[i].image.mutate();
            if (icon != null) {
                icon.setTintList(tint);
            }
            view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            if (tint != null) {
                view.setTextColor(tint);
            }
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(this, index);
                }
            });
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public TextView getItemView(int index) {
        return (TextView) getChildAt(index);
    }
}
