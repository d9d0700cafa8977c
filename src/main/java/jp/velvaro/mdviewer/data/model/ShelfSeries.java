/*
 * Places a series on a shelf, with a position that orders the series on that shelf the way
 * ShelfBook orders books. create always inserts a new row. add first looks for a row with the same
 * shelf and series and returns it if found. Both paths place new rows through insert.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A series' place on a shelf.
 */
@Table(database = AppDatabase.class)
public class ShelfSeries extends BaseModel {
    @PrimaryKey(autoincrement = true)
    @Column(name = "shelf_series_id")
    long id;

    /**
     * A plain column with no foreign key declared, unlike ShelfBook.shelfId.
     */
    @Column(name = "shelf_id")
    long shelfId;

    @Column(name = "series_id")
    String seriesId;

    @Column(name = "series_position")
    double position;

    /** Puts the series first on the shelf. */
    public static ShelfSeries create(Shelf shelf, Series series) {
        return insert(shelf.getId(), series.seriesId);
    }

    /** Puts the series on the shelf unless it is there already. */
    public static ShelfSeries add(long shelfId, String seriesId) {
        // The shelf id and the series id must both match; a row for the same series on another
        // shelf does not count.
        ShelfSeries shelfSeries = SQLite.select().from(ShelfSeries.class)
                .where(ShelfSeries_Table.shelfId.eq(shelfId))
                .and(ShelfSeries_Table.seriesId.eq(seriesId))
                .querySingle();
        return shelfSeries != null ? shelfSeries : insert(shelfId, seriesId);
    }

    private static ShelfSeries insert(long shelfId, String seriesId) {
        ShelfSeries shelfSeries = new ShelfSeries();
        shelfSeries.shelfId = shelfId;
        shelfSeries.seriesId = seriesId;
        // The new row gets one above the shelf's largest series position, so it sorts first in
        // descending order. For example, positions 2 and 7 give 8, and an empty shelf gives 1.
        shelfSeries.position = AppDatabase.nextPosition(SQLite.select(Method.max(ShelfSeries_Table.position)).from(ShelfSeries.class)
                .where(ShelfSeries_Table.shelfId.eq(shelfId)));
        shelfSeries.save();
        return shelfSeries;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public long getShelfId() {
        return shelfId;
    }
}
