/*
 * Records a highlighted passage of a user book: its page id, text, colour, memo and creation time,
 * linked to the user book by userBookId.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Date;

/**
 * A highlighted passage of a user book.
 */
@Table(database = AppDatabase.class)
public class Highlight extends BaseModel {
    /**
     * The caller supplies this key; it is not generated, unlike Bookmark's. Highlight(long) leaves
     * it null for the caller to set.
     */
    @PrimaryKey
    @Column(name = "highlight_id")
    public String id;

    @Column(name = "user_book_id")
    long userBookId;

    @Column(name = "format")
    public Long format;

    @Column(name = "page_id")
    public String pageId;

    @Column(name = "text")
    public String text;

    @Column(name = "color")
    public String color;

    @Column(name = "memo")
    public String memo;

    /**
     * Set when the object is built, not when it is saved.
     */
    @Column(name = "created_at")
    public Date createdAt = new Date();

    Highlight() {
    }

    public Highlight(long userBookId) {
        this.userBookId = userBookId;
    }
}
