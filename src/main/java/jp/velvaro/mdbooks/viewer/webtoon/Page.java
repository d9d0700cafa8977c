package jp.velvaro.mdbooks.viewer.webtoon;

import android.util.Size;

/**
 * One page of a webtoon: its spine file, its image and the image's size once known.
 */
public class Page {
    private String href;
    private String imagePath;
    private Size size;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }
}
