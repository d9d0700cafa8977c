/*
 * Stores one position in a user book, linked by userBookId, and hands it to the viewer through
 * PageLocator. A row can name its page by index, by id, or both. getText always returns null, so a
 * bookmark carries no passage text.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

import jp.velvaro.mdbooks.viewer.model.PageLocator;

/**
 * A bookmarked page of a user book, or, flagged isLastPage, the page last read.
 */
@Table(database = AppDatabase.class)
public class Bookmark extends BaseModel implements PageLocator {
    /**
     * The database assigns this on insert; it stays 0 on an object that has not been saved.
     */
    @PrimaryKey(autoincrement = true)
    @Column(name = "bookmark_id")
    long id;

    @Column(name = "user_book_id")
    long userBookId;

    /**
     * It is boxed, so a bookmark that names its page only by pageId can leave the index null.
     */
    @Column(name = "page_index")
    public Long pageIndex;

    @Column(name = "page_id")
    public String pageId;

    @Column(name = "is_last_page")
    public boolean isLastPage;

    Bookmark() {
    }

    public Bookmark(long userBookId) {
        this.userBookId = userBookId;
    }

    @Override
    public Long getPageIndex() {
        return pageIndex;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getText() {
        return null;
    }
}
