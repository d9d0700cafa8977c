/*
 * Tints drawables with one colour, either on an ImageView or on every icon of a menu, with the
 * menu colour optionally read from a theme attribute. Each drawable is wrapped and mutated,
 * tinted, then set back on its view or item.
 */
package jp.velvaro.mdviewer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.StyleRes;
import androidx.core.graphics.drawable.DrawableCompat;

public class TintUtils {
    public static void tintImage(ImageView imageView, @ColorInt int color) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        // mutate gives the wrapped drawable its own state, so the tint does not spread to other
        // users of the same drawable.
        Drawable tintDrawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(tintDrawable, color);
        imageView.setImageDrawable(tintDrawable);
    }

    public static void tintMenuFromTheme(Context context, @StyleRes int resId, Menu menu, @AttrRes int attrId) {
        Context themeContext = new ContextThemeWrapper(context, resId);
        // The wrapper applies the given style, so the attribute resolves against that style rather
        // than the context's own theme.
        TypedArray arr = themeContext.obtainStyledAttributes(new int[] {attrId});

        // If the attribute is undefined, the colour falls back to transparent.
        int color = arr.getColor(0, Color.TRANSPARENT);
        arr.recycle();

        tintMenu(menu, color);
    }

    public static void tintMenu(Menu menu, @ColorInt int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            Drawable icon = menuItem.getIcon();
            // Items without an icon are skipped.
            if (icon == null) {
                continue;
            }
            Drawable tintDrawable = DrawableCompat.wrap(icon).mutate();
            DrawableCompat.setTint(tintDrawable, color);
            menuItem.setIcon(tintDrawable);
        }
    }
}
