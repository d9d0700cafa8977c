package jp.velvaro.mdbooks.viewer.model;

import java.util.ArrayList;

/**
 * Where a viewer keeps a book's bookmarks, highlights, last page and cache data.
 */
public interface Storage {
    ArrayList<? extends Highlight> getHighlights();

    void addHighlight(Highlight highlight);

    void removeHighlight(String id);

    ArrayList<? extends Bookmark> getBookmarks();

    boolean hasBookmark(PageLocator current);

    void addBookmark(PageLocator pageLocator);

    void removeBookmark(PageLocator pageLocator);

    PageLocator getLastPage();

    void setLastPage(PageLocator pageLocator);

    String getCacheData();

    void setCacheData(String data);
}
