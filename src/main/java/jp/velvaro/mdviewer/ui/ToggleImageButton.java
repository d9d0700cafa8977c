package jp.velvaro.mdviewer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import jp.velvaro.mdviewer.R;

/**
 * An image button that keeps its checked state in the view's selected flag, so drawables keyed on
 * the selected state show it. A click toggles the state before normal click handling runs. Each
 * setChecked call notifies a listener if one is set, even when the value is unchanged; the
 * constructor reads the initial state from the layout before any listener can be set.
 */
public class ToggleImageButton extends ImageButton implements Checkable {
    private OnCheckedChangeListener listener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChecked(attrs);
    }

    private void setChecked(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ToggleImageButton);
        // Reads the styleable's first attribute; unchecked when it is absent.
        setChecked(a.getBoolean(0, false));
        a.recycle();
    }

    public OnCheckedChangeListener getOnCheckedChangeListener() {
        return listener;
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    public void setChecked(boolean b) {
        setSelected(b);
        if (listener != null) {
            listener.onCheckedChanged(this, b);
        }
    }
}
