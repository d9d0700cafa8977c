package jp.velvaro.mdviewer.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Scales the drawable to the largest size that fits both measure-spec sizes while keeping its
 * aspect ratio.
 */
public class FitImageView extends ImageView {
    public FitImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        // No drawable, or one without a size of its own: let ImageView measure itself
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // An unspecified size sets no bound
        float widthRatio = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Float.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) / (float) d.getIntrinsicWidth();
        float heightRatio = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? Float.MAX_VALUE
                : MeasureSpec.getSize(heightMeasureSpec) / (float) d.getIntrinsicHeight();
        // Find smallest ratio so image fits inside ImageView; with no bound at all it keeps its size
        float ratio = Math.min(widthRatio, heightRatio);
        if (ratio == Float.MAX_VALUE) {
            ratio = 1;
        }

        setMeasuredDimension(Math.round(d.getIntrinsicWidth() * ratio), Math.round(d.getIntrinsicHeight() * ratio));
    }
}
