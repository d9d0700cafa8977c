/*
 * Holds one page of a fixed-layout book: its place and label, which half of a spread it takes, the
 * spine and content items behind it, its size and its clickable map. Paths to both items resolve
 * against the package document path and are cached on first use.
 */
package jp.velvaro.mdbooks.viewer.parser;

import java.io.Serializable;

import jp.velvaro.mdbooks.viewer.omf.PageClickableMap;

import org.apache.commons.io.FilenameUtils;

public class OmfPage implements Serializable {
    private final String rootPath;
    int index;
    int number;
    String label;
    PageSpread spread;
    EpubPackage.Manifest.Item spineItem;
    EpubPackage.Manifest.Item contentItem;
    int width;
    int height;
    PageClickableMap clickableMap;

    private String contentPathCache;
    private String spinePathCache;

    OmfPage(String rootPath) {
        this.rootPath = rootPath;
    }

    /**
     * Tells whether a page with the given spread can sit next to this one. In left-to-right
     * reading a LEFT page takes a RIGHT page; in right-to-left reading a RIGHT page takes a LEFT
     * page; any other spread takes none.
     */
    boolean acceptsSpread(PageSpread pageSpread, boolean leftToRight) {
        switch (spread) {
            case LEFT:
                return leftToRight && pageSpread == PageSpread.RIGHT;
            case RIGHT:
                return !leftToRight && pageSpread == PageSpread.LEFT;
            default:
                return false;
        }
    }

    String resolvePath(String entry) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(rootPath), entry);
    }

    String getSpinePath() {
        if (spinePathCache != null) {
            return spinePathCache;
        }
        // Computed once, so a later change to spineItem is not reflected.
        return spinePathCache = resolvePath(spineItem.href);
    }

    String getContentPath() {
        if (contentPathCache != null) {
            return contentPathCache;
        }
        return contentPathCache = resolvePath(contentItem.href);
    }

    public int getIndex() {
        return index;
    }

    public PageSpread getSpread() {
        return spread;
    }

    public int getNumber() {
        return number;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PageClickableMap getClickableMap() {
        return clickableMap;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
