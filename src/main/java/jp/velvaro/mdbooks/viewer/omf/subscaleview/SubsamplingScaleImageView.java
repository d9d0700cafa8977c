package jp.velvaro.mdbooks.viewer.omf.subscaleview;

import android.content.Context;
import android.graphics.PointF;

/**
 * The served SubsamplingScaleImageView, telling a listener when the user scrolls the image (its
 * centre moves by touch or fling).
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {
    public interface OnScrollListener {
        void onScroll();
    }

    private OnScrollListener onScrollListener;

    public SubsamplingScaleImageView(Context context) {
        super(context);
        setOnStateChangedListener(new DefaultOnStateChangedListener() {
            @Override
            public void onCenterChanged(PointF newCenter, int origin) {
                if (onScrollListener != null && (origin == ORIGIN_TOUCH || origin == ORIGIN_FLING)) {
                    onScrollListener.onScroll();
                }
            }

            @Override
            public void onScaleChanged(float newScale, int origin) {
                SubsamplingScaleImageView.this.onScaleChanged(newScale);
            }
        });
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    /** Called when the scale changes. */
    protected void onScaleChanged(float newScale) {
    }
}
