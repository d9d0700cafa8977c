/*
 * Maps one publisher row, keyed by an id the caller chooses, with a name and its reading. Series
 * rows point at a publisher by copying that id in Series.create.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

@Table(database = AppDatabase.class)
public class Publisher extends BaseModel {
    /**
     * This key is supplied by the caller, not generated. It is the only field that Series.create
     * reads from a Publisher.
     */
    @PrimaryKey
    @Column(name = "publisher_id")
    String publisherId;

    @Column(name = "publisher_name")
    String name;

    @Column(name = "publisher_reading")
    String reading;

    /** Adds the publisher, or replaces the one with the same id. */
    public static Publisher create(String publisherId, String name, String reading) {
        Publisher publisher = new Publisher();
        publisher.publisherId = publisherId;
        publisher.name = name;
        publisher.reading = reading;
        publisher.save();
        return publisher;
    }
}
