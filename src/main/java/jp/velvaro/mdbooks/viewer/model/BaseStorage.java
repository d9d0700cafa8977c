/*
 * Keeps a book's highlights, bookmarks, last page and cache data in plain fields and writes them
 * nowhere else. Bookmarks are matched by page index and page id together, so addBookmark stores
 * the same page at most once.
 */
package jp.velvaro.mdbooks.viewer.model;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Storage in memory, for books with no record of their own: it lasts as long as the viewer.
 */
public class BaseStorage implements Storage {
    private final ArrayList<Highlight> highlights = new ArrayList<>();
    private final ArrayList<Bookmark> bookmarks = new ArrayList<>();
    private PageLocator lastPage;
    private String cacheData;

    /**
     * Both fields must match, with null equal to null: index 5 with a null id matches another
     * index 5 with a null id, but not index 5 with id p5.
     */
    private static boolean samePage(PageLocator a, PageLocator b) {
        return Objects.equals(a.getPageIndex(), b.getPageIndex()) && Objects.equals(a.getPageId(), b.getPageId());
    }

    @Override
    public ArrayList<? extends Highlight> getHighlights() {
        // Returns the live list, so a caller's changes show up here.
        return highlights;
    }

    @Override
    public void addHighlight(Highlight highlight) {
        highlights.add(highlight);
    }

    @Override
    public void removeHighlight(String id) {
        // Removes every highlight with this id, not only the first.
        highlights.removeIf(highlight -> Objects.equals(highlight.getId(), id));
    }

    @Override
    public ArrayList<? extends Bookmark> getBookmarks() {
        return bookmarks;
    }

    @Override
    public boolean hasBookmark(PageLocator current) {
        return bookmarks.stream().anyMatch(bookmark -> samePage(bookmark, current));
    }

    @Override
    public void addBookmark(PageLocator pageLocator) {
        if (!hasBookmark(pageLocator)) {
            // Only index and id are kept; the locator's text is dropped.
            bookmarks.add(BaseBookmark.builder().pageIndex(pageLocator.getPageIndex()).pageId(pageLocator.getPageId()).build());
        }
    }

    @Override
    public void removeBookmark(PageLocator pageLocator) {
        bookmarks.removeIf(bookmark -> samePage(bookmark, pageLocator));
    }

    @Override
    public PageLocator getLastPage() {
        return lastPage;
    }

    @Override
    public void setLastPage(PageLocator pageLocator) {
        lastPage = pageLocator;
    }

    @Override
    public String getCacheData() {
        return cacheData;
    }

    @Override
    public void setCacheData(String data) {
        cacheData = data;
    }
}
