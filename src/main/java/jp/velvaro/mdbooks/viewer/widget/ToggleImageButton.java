/*
 * An image button whose checked state is stored as the view's selected flag. A click flips that
 * flag, and each call to setChecked reports the new value to the listener. The initial value can
 * come from a layout attribute.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;

import jp.velvaro.mdbooks.viewer.R;

public class ToggleImageButton extends LabeledImageButton implements Checkable {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(ToggleImageButton button, boolean isChecked);
    }

    private OnCheckedChangeListener listener;

    public ToggleImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Reads the checked attribute, which defaults to false; no listener can be set yet, so
        // this first value is never reported.
        setChecked(attrs);
    }

    private void setChecked(final AttributeSet attrs) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ToggleImageButton);
        setChecked(typedArray.getBoolean(R.styleable.ToggleImageButton_checked, false));
        typedArray.recycle();
    }

    public OnCheckedChangeListener getOnCheckedChangeListener() {
        return listener;
    }

    @Override
    public boolean isChecked() {
        // Keeping the state in the selected flag lets drawables keyed on state_selected show it.
        return isSelected();
    }

    @Override
    public boolean performClick() {
        // Toggling before super runs means click listeners already see the new state.
        toggle();
        return super.performClick();
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    public void setChecked(final boolean checked) {
        setSelected(checked);

        final OnCheckedChangeListener listener = this.listener;
        // Fires on every call, even when the value does not change.
        if(listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }
}
