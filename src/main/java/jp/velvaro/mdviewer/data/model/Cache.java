/*
 * Holds one opaque data string per user book. The user book's id is the primary key, so saving a
 * second Cache for the same book overwrites the first row.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * The viewer's saved state of a user book.
 */
@Table(database = AppDatabase.class)
public class Cache extends BaseModel {
    @PrimaryKey
    @Column(name = "user_book_id")
    long userBookId;

    @Column(name = "cache_data")
    public String data;

    Cache() {
    }

    public Cache(long userBookId) {
        this.userBookId = userBookId;
    }
}
