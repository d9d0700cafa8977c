/*
 * Connects one user book's stored data to the viewer Storage interface. Stored highlights and
 * bookmarks are turned into the viewer's Base models, and viewer changes are written back through
 * save() and delete(). The constructor splits the book's bookmark list. The entry flagged
 * isLastPage becomes lastPage and is taken out of the list, so getBookmarks, hasBookmark and
 * removeBookmark see only user bookmarks. Bookmarks live in that list and are updated on add and
 * remove, while highlights and cache are fetched from userBook on each call. Adding or deleting a
 * bookmark also logs an analytics event.
 */
package jp.velvaro.mdviewer.viewer;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.model.BaseBookmark;
import jp.velvaro.mdbooks.viewer.model.BaseHighlight;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.Highlight;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdviewer.App;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.data.model.Bookmark;
import jp.velvaro.mdviewer.data.model.Cache;
import jp.velvaro.mdviewer.data.model.UserBook;

class ViewerStorage implements Storage {

    private UserBook userBook;
    /**
     * The flagged last-page bookmark, or null until the constructor finds one or setLastPage
     * creates one.
     */
    private Bookmark lastPage;
    /**
     * The list from userBook.getBookmarks() without the last-page entry; addBookmark and
     * removeBookmark keep it in step with the stored rows.
     */
    private List<Bookmark> bookmarks;

    private FirebaseAnalyticsManager analytics;

    ViewerStorage(UserBook userBook) {
        this.userBook = userBook;
        this.analytics = new FirebaseAnalyticsManager(App.getAppContext());

        // The last read page is stored as a flagged bookmark; keep it apart from the user's bookmarks.
        bookmarks = userBook.getBookmarks();
        // Only the first flagged entry is taken, and the break ends the loop right after the
        // removal, so the iterator never steps over the changed list.
        for(Bookmark bookmark: bookmarks) {
            if(bookmark.isLastPage) {
                lastPage = bookmark;
                bookmarks.remove(bookmark);
                break;
            }
        }
    }

    /**
     * Two locators match when both are non-null and their page index and page id are each equal,
     * where null equals only null. For example, index 3 with id null matches index 3 with id null,
     * but not index 3 with id "a".
     */
    private boolean samePage(PageLocator expect, PageLocator actual) {
        if(expect == null || actual == null) {
            return false;
        }
        if(expect.getPageIndex() == null) {
            if(actual.getPageIndex() != null) {
                return false;
            }
        } else if(!expect.getPageIndex().equals(actual.getPageIndex())) {
            return false;
        }
        if(expect.getPageId() == null) {
            if(actual.getPageId() != null) {
                return false;
            }
        } else if(!expect.getPageId().equals(actual.getPageId())) {
            return false;
        }
        return true;
    }

    @Override
    public ArrayList<? extends Highlight> getHighlights() {
        List<jp.velvaro.mdviewer.data.model.Highlight> highlights = userBook.getHighlights();
        // Each stored highlight becomes a new BaseHighlight, and the stored createdAt is passed on
        // as createdDate.
        ArrayList<BaseHighlight> resultHighlights = new ArrayList<>(highlights.size());
        for(jp.velvaro.mdviewer.data.model.Highlight highlight: highlights) {
            BaseHighlight baseHighlight = BaseHighlight.builder()
                    .id(highlight.id)
                    .format(highlight.format)
                    .pageId(highlight.pageId)
                    .text(highlight.text)
                    .color(highlight.color)
                    .memo(highlight.memo)
                    .createdDate(highlight.createdAt)
                    .build();
            resultHighlights.add(baseHighlight);
        }
        return resultHighlights;
    }

    @Override
    public void addHighlight(Highlight highlight) {
        // Makes a new stored highlight tied to this book and saves it. This method sets no
        // createdAt.
        jp.velvaro.mdviewer.data.model.Highlight dataHighlight = new jp.velvaro.mdviewer.data.model.Highlight(userBook.getId());
        dataHighlight.id = highlight.getId();
        dataHighlight.format = highlight.getFormat();
        dataHighlight.pageId = highlight.getPageId();
        dataHighlight.text = highlight.getText();
        dataHighlight.color = highlight.getColor();
        dataHighlight.memo = highlight.getMemo();
        dataHighlight.save();
    }

    @Override
    public void removeHighlight(String s) {
        // Deletes every highlight whose id equals s, not just the first. A null s throws as soon
        // as the book has any highlight.
        for (jp.velvaro.mdviewer.data.model.Highlight highlight : userBook.getHighlights()) {
            if (s.equals(highlight.id)) {
                highlight.delete();
            }
        }
    }

    @Override
    public ArrayList<? extends jp.velvaro.mdbooks.viewer.model.Bookmark> getBookmarks() {
        // Returns new BaseBookmark copies that hold only page index and page id, so changing the
        // result does not touch the stored bookmarks.
        ArrayList<BaseBookmark> resultBookmarks = new ArrayList<>(bookmarks.size());
        for(Bookmark bookmark: bookmarks) {
            BaseBookmark baseBookmark = BaseBookmark.builder().pageIndex(bookmark.pageIndex).pageId(bookmark.pageId).build();
            resultBookmarks.add(baseBookmark);
        }
        return resultBookmarks;
    }

    @Override
    public boolean hasBookmark(PageLocator current) {
        // Linear scan with samePage, so a null current always gives false.
        for(Bookmark bookmark: bookmarks) {
            if(samePage(current, bookmark)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addBookmark(PageLocator pageLocator) {
        // The bookmark is saved, the event is logged, and then it goes into the list so
        // hasBookmark sees it at once. There is no duplicate check, so adding the same page twice
        // stores two bookmarks.
        Bookmark bookmark = new Bookmark(userBook.getId());
        bookmark.pageIndex = pageLocator.getPageIndex();
        bookmark.pageId = pageLocator.getPageId();
        bookmark.save();
        this.analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_BookmarkRegistrationEvent);
        bookmarks.add(bookmark);
    }

    @Override
    public void removeBookmark(PageLocator pageLocator) {
        // Handles only the first matching bookmark. It logs, deletes the stored row, drops it from
        // the list, and breaks before the iterator moves on. If no page matches, nothing happens.
        for(Bookmark bookmark: bookmarks) {
            if(samePage(pageLocator, bookmark)) {
                this.analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_BookmarkDeletionEvent);
                bookmark.delete();
                bookmarks.remove(bookmark);
                break;
            }
        }
    }

    @Override
    public PageLocator getLastPage() {
        // Returns a fresh locator copy, or null when no last page is recorded.
        return lastPage == null ? null: BasePageLocator.builder().pageIndex(lastPage.pageIndex).pageId(lastPage.pageId).build();
    }

    @Override
    public void setLastPage(PageLocator pageLocator) {
        // The flagged entry is created on first use and reused after that, so this storage
        // overwrites a single last-page row. It is never added to bookmarks, which keeps it out of
        // the bookmark methods.
        if(lastPage == null) {
            lastPage = new Bookmark(userBook.getId());
            lastPage.isLastPage = true;
        }
        lastPage.pageIndex = pageLocator.getPageIndex();
        lastPage.pageId = pageLocator.getPageId();
        lastPage.save();
    }

    @Override
    public String getCacheData() {
        Cache cache = userBook.getCache();
        // Null when the book has no cache yet.
        return cache == null ? null: cache.data;
    }

    @Override
    public void setCacheData(String s) {
        // A null value is ignored, so cached data can't be cleared through this method.
        if(s == null) {
            return;
        }
        Cache cache = userBook.getCache();
        // The first write creates this book's cache row, and later writes overwrite its data.
        if(cache == null) {
            cache = new Cache(userBook.getId());
        }
        cache.data = s;
        cache.save();
    }
}
