/*
 * Maps one series row, which links a publisher and an author by their ids. Books are grouped into
 * the series through Book.seriesId. create copies the two ids from the objects it is given, and
 * find looks a series up by id, the lookup that Book.getSeries uses.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

@Table(database = AppDatabase.class)
public class Series extends BaseModel {
    @PrimaryKey
    @Column(name = "series_id")
    public String seriesId;

    @Column(name = "series_name")
    public String name;

    @Column(name = "series_reading")
    String reading;

    @Column(name = "series_info")
    String info;

    @Column(name = "magazine_name")
    String magazineName;

    @Column(name = "publisher_id")
    String publisherId;

    @Column(name = "author_id")
    String authorId;

    /** Adds the series, or replaces the one with the same id. */
    public static Series create(String seriesId, String name, String reading, String info, String magazineName,
                                Publisher publisher, Author author) {
        Series series = new Series();
        series.seriesId = seriesId;
        series.name = name;
        series.reading = reading;
        series.info = info;
        series.magazineName = magazineName;
        // Only the ids are kept. publisher and author must be non-null, or these lines throw
        // NullPointerException before anything is saved.
        series.publisherId = publisher.publisherId;
        series.authorId = author.authorId;
        series.save();
        return series;
    }

    /**
     * Returns null when no series has that id.
     */
    public static Series find(String seriesId) {
        return SQLite.select().from(Series.class).where(Series_Table.seriesId.eq(seriesId)).querySingle();
    }
}
