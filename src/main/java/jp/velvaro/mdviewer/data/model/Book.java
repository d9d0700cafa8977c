package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

@Table(database = AppDatabase.class)
public class Book extends BaseModel {
    /** The permit key, "service_id/permit_id"; "/permit_id" for a bundled book. */
    @PrimaryKey
    @Column(name = "book_id")
    public String bookId;

    @Column(name = "book_name")
    public String name;

    @Column(name = "book_reading")
    String reading;

    @Column(name = "book_info")
    String info;

    @Column(name = "series_id")
    String seriesId;

    /** The volume's number in its series. */
    @Column(name = "row")
    int row;

    /** Adds the book, or replaces the one with the same id. */
    public static Book create(String bookId, String name, String reading, String info, Series series, int row) {
        Book book = new Book();
        book.bookId = bookId;
        book.name = name;
        book.reading = reading;
        book.info = info;
        book.seriesId = series.seriesId;
        book.row = row;
        book.save();
        return book;
    }

    public Series getSeries() {
        return Series.find(seriesId);
    }
}
