/*
 * Maps one author row, keyed by an id the caller chooses. Series rows refer to an author only
 * through that id, which Series.create copies from the Author object it is given.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

@Table(database = AppDatabase.class)
public class Author extends BaseModel {
    /**
     * This key is supplied by the caller, not generated. Series.create reads only this field from
     * an Author.
     */
    @PrimaryKey
    @Column(name = "author_id")
    String authorId;

    @Column(name = "author_name")
    String name;

    @Column(name = "author_reading")
    String reading;

    /** Adds the author, or replaces the one with the same id. */
    public static Author create(String authorId, String name, String reading) {
        Author author = new Author();
        author.authorId = authorId;
        author.name = name;
        author.reading = reading;
        author.save();
        return author;
    }
}
