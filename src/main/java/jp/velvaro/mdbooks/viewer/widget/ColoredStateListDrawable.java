/*
 * Wraps a drawable and recolors it from a ColorStateList on every view state change. Each color
 * sets a solid tint and a separate alpha for the whole drawable, and with no list set the drawable
 * draws uncolored.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

@SuppressLint("RestrictedApi")
public class ColoredStateListDrawable extends DrawableWrapper {
    private ColorStateList stateTint;

    public ColoredStateListDrawable(Drawable drawable) {
        super(drawable);
    }

    public void setStateTint(ColorStateList stateTint) {
        this.stateTint = stateTint;
    }

    @Override
    public boolean isStateful() {
        // Always reporting stateful makes the view call setState on each state change, even if the
        // wrapped drawable has no states.
        return true;
    }

    @Override
    public boolean setState(int[] stateSet) {
        if(stateTint == null) {
            // Clears any filter from an earlier tint so it does not linger after the list is
            // removed.
            clearColorFilter();
            return super.setState(stateSet);
        }

        // True only when state_enabled is in the set, so a set without it counts as disabled.
        boolean enabled = StateSet.stateSetMatches(new int[] { android.R.attr.state_enabled }, stateSet);

        // The tint is applied opaque; its alpha goes to the drawable, halved when disabled.
        int color = stateTint.getColorForState(stateSet, stateTint.getDefaultColor());
        setColorFilter(new PorterDuffColorFilter(color | 0xFF_00_00_00, PorterDuff.Mode.SRC_ATOP));
        // For example, alpha 0x80 (128) gives 128 when enabled and round(64.0) = 64 when disabled.
        setAlpha(Math.round((color >>> 24) / 255f * (enabled ? 1f : 0.5f) * 255f));

        return super.setState(stateSet);
    }
}
