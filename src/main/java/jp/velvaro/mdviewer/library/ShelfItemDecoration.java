/*
 * Draws a repeating shelf background behind a RecyclerView and pads each item so it sits on a
 * shelf row. The constructor chooses one shelf bitmap by the secret flag and cuts it into a fixed
 * left cap, a stretchable middle and a fixed right cap. onDraw then stacks rows of those three
 * pieces from just above the first visible child down to the bottom of the canvas, so the rows
 * scroll with the items.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;

import jp.velvaro.mdviewer.R;

public class ShelfItemDecoration extends RecyclerView.ItemDecoration {
    int horizontalSpacing;
    int topSpacing;
    int bottomSpacing;
    private Drawable leftDrawable;
    private Drawable centerDrawable;
    private Drawable rightDrawable;

    ShelfItemDecoration(Context context, boolean isSecret) {
        super();
        Resources resources = context.getResources();
        @DrawableRes
        int shelf = (isSecret) ? R.drawable.bg_shelf_r : R.drawable.bg_shelf;
        int capLeft = resources.getDimensionPixelSize(R.dimen.bg_shelf_cap_left);
        int capRight = resources.getDimensionPixelSize(R.dimen.bg_shelf_cap_right);

        // Slices are cut by x offset: with a 300 px wide image, capLeft 20 and capRight 30, the
        // left slice covers x 0 to 20, the center starts at x 20 and is 250 px wide, and the right
        // starts at x 270 and is 30 px wide. The two caps together must be narrower than the image
        // for the center width to be positive.
        Bitmap base = BitmapFactory.decodeResource(resources, shelf);
        int x = 0;
        int y = 0;
        int width = capLeft;
        int height = base.getHeight();
        Bitmap left = Bitmap.createBitmap(base, x, y, width, height);
        leftDrawable = new BitmapDrawable(resources, left);

        x = width;
        width = base.getWidth() - capLeft - capRight;
        Bitmap center = Bitmap.createBitmap(base, x, y, width, height);
        centerDrawable = new BitmapDrawable(resources, center);

        x = x + width;
        width = capRight;
        Bitmap right = Bitmap.createBitmap(base, x, y, width, height);
        rightDrawable = new BitmapDrawable(resources, right);

        horizontalSpacing = resources.getDimensionPixelSize(R.dimen.library_shelf_horizontal_spacing);
        topSpacing = resources.getDimensionPixelSize(R.dimen.library_shelf_top_spacing);
        bottomSpacing = resources.getDimensionPixelSize(R.dimen.library_shelf_bottom_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item gets the same margin on both sides, the top spacing above and the bottom
        // spacing below, whatever its position.
        outRect.set(horizontalSpacing, topSpacing, horizontalSpacing, bottomSpacing);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int height = centerDrawable.getIntrinsicHeight();
        int count = parent.getChildCount();

        int top = 0;
        if (count > 0) {
            View child = parent.getChildAt(0);
            // Anchors the rows to the first child so they move while scrolling: child top 40,
            // topSpacing 16, padding 8 and height 120 give top -104, so the first row ends at 16,
            // just above the item area. With no children, rows start at 0.
            top = child.getTop() - topSpacing - parent.getPaddingTop() - height;
        }

        Rect area = c.getClipBounds();
        // The caps keep their own width, and the middle piece is stretched over whatever width of
        // the clip rectangle is left between them.
        int borderLeft = area.left + leftDrawable.getIntrinsicWidth();
        int borderRight = area.right - rightDrawable.getIntrinsicWidth();
        int bottom;
        // Rows are laid back to back until one reaches past the clip bottom, so the last row may
        // be partly clipped.
        while (top < area.bottom) {
            bottom = top + height;
            Rect r = new Rect(area.left, top, borderLeft, bottom);
            leftDrawable.setBounds(r);
            leftDrawable.draw(c);

            r.left = borderLeft;
            r.right = borderRight;
            centerDrawable.setBounds(r);
            centerDrawable.draw(c);

            r.left = borderRight;
            r.right = area.right;
            rightDrawable.setBounds(r);
            rightDrawable.draw(c);

            top = bottom;
        }
    }
}
