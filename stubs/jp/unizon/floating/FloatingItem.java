package jp.unizon.floating;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the floating footer menu library (not served): one item of the menu bar, an icon
 * with a title.
 */
public class FloatingItem {
    final Drawable image;
    final String title;

    private FloatingItem(Drawable image, String title) {
        this.image = image;
        this.title = title;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Drawable image;
        private String title;

        public Builder image(Drawable image) {
            this.image = image;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public FloatingItem build() {
            return new FloatingItem(image, title);
        }
    }
}
