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

        // No drawable: let ImageView measure itself
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float widthRatio = MeasureSpec.getSize(widthMeasureSpec) / (float) d.getIntrinsicWidth();
        float heightRatio = MeasureSpec.getSize(heightMeasureSpec) / (float) d.getIntrinsicHeight();
        // Find smallest ratio so image fits inside ImageView
        float ratio = Math.min(widthRatio, heightRatio);

        setMeasuredDimension(Math.round(d.getIntrinsicWidth() * ratio), Math.round(d.getIntrinsicHeight() * ratio));
    }
}
