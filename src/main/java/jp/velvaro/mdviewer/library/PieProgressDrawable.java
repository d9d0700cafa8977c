/*
 * Draws download progress as a pie: a filled slice whose sweep in degrees equals the level, inside
 * a centred circle 70% of the smaller bound side, over a grey square. The layer is multiplied onto
 * the content underneath, so the white slice leaves it unchanged while the grey darkens the rest.
 * A level at MIN_LEVEL hides the outline ring and MAX_LEVEL or more draws nothing.
 */
package jp.velvaro.mdviewer.library;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class PieProgressDrawable extends Drawable {

    /**
     * -1 clamps to a zero sweep and also turns off the outline check in draw().
     */
    public static final int MIN_LEVEL = -1;
    public static final int MAX_LEVEL = 361;

    private static final float START_ANGLE = 0.0f;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mLayerPaint;
    private RectF mCircleBounds;
    private RectF mBounds;
    private float mLevel;

    public PieProgressDrawable() {
        setBorderWidth(2f);
        setColor(Color.WHITE);

        mLayerPaint = new Paint();
        mLayerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        mCircleBounds = new RectF();
    }

    @Override
    public void draw(Canvas canvas) {
        // Clamps the level to 0–360 degrees: 180 draws a half circle and -1 draws no slice.
        final float angle = Math.min(Math.max(mLevel,0), 360);

        if (mLevel >= MAX_LEVEL) {
            return;
        }

        // The layer paint's MULTIPLY mode combines the whole layer with what lies beneath when
        // restore() runs.
        canvas.saveLayer(mBounds, mLayerPaint, Canvas.ALL_SAVE_FLAG);

        canvas.drawColor(0xFF808080);

        // Rotating by -90 moves angle 0 from three o'clock to the top, so the slice grows
        // clockwise from twelve.
        canvas.rotate(-90, getBounds().centerX(), getBounds().centerY());

        if (mPaint.getStrokeWidth() > 0 && mLevel > MIN_LEVEL) {
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(mCircleBounds, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawArc(mCircleBounds, START_ANGLE, angle, true, mPaint);

        canvas.restore();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Level is the sweep angle in degrees; MIN_LEVEL hides the border and
     * MAX_LEVEL or more hides the whole drawable.
     */
    @Override
    protected boolean onLevelChange(int level) {
        boolean changed = this.mLevel != level;

        mLevel = level;

        if (changed) {
            invalidateSelf();
        }

        return changed;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        mBounds = new RectF(bounds);
        // For 100×60 bounds the circle is 42 px across.
        float diameter = Math.min(mBounds.width(), mBounds.height()) * 0.7f;

        mCircleBounds.set(0, 0, diameter, diameter);
        // Shifts the circle so its centre matches the bounds' centre.
        mCircleBounds.offset(mBounds.centerX() - mCircleBounds.centerX(),
                mBounds.centerY() - mCircleBounds.centerY());

        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    public void setBorderWidth(float px) {
        mPaint.setStrokeWidth(px);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }
}
