/*
 * Keeps the app's local library in SQLite through DBFlow: users, their main (type 0) and secret
 * (type 1) shelves, the books and series placed on them, and the rights tied to each user book.
 * All state is static. init must run first, because it sets the shelf labels, starts FlowManager
 * and picks a current user that almost every other method reads. Query methods return unexecuted
 * DBFlow Where builders for the caller to run. Most mutating methods delete or re-point rows, then
 * clear out series entries and books left without owners, and finally post a DataChangeEvent on
 * the app bus.
 */
package jp.velvaro.mdviewer.data;

import android.content.Context;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.event.DataChangeEvent;
import jp.velvaro.mdviewer.data.event.UserChangeEvent;
import jp.velvaro.mdviewer.data.model.Author;
import jp.velvaro.mdviewer.data.model.Author_Table;
import jp.velvaro.mdviewer.data.model.Book;
import jp.velvaro.mdviewer.data.model.Book_Table;
import jp.velvaro.mdviewer.data.model.Publisher;
import jp.velvaro.mdviewer.data.model.Right;
import jp.velvaro.mdviewer.data.model.Right_Table;
import jp.velvaro.mdviewer.data.model.Series;
import jp.velvaro.mdviewer.data.model.Series_Table;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.data.model.ShelfBook;
import jp.velvaro.mdviewer.data.model.ShelfBook_Table;
import jp.velvaro.mdviewer.data.model.ShelfSeries;
import jp.velvaro.mdviewer.data.model.ShelfSeries_Table;
import jp.velvaro.mdviewer.data.model.Shelf_Table;
import jp.velvaro.mdviewer.data.model.User;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.data.model.UserBook_Table;
import jp.velvaro.mdviewer.data.model.User_Table;
import jp.velvaro.mdviewer.library.BookDeleteEvent;
import jp.velvaro.mdviewer.main.AppCipher;

/**
 * Holds no instances. Every member is static and shares the single currentUser.
 */
public class DB {

    // There is a current user at any moment.

    private static User currentUser;
    /**
     * Label for a newly created main shelf. It is read from a string resource in init, so it is
     * still null if switchUser runs before init.
     */
    private static String shelfName;
    /**
     * Label for a newly created secret shelf. It is loaded in init, just like shelfName.
     */
    private static String secretShelfName;

    /**
     * Every method that changes library rows through the calls below ends here, so that listeners
     * refresh. switchUser posts a UserChangeEvent instead.
     */
    private static void notifyDataChanged() {
        AppBus.getEventBus().post(new DataChangeEvent());
    }

    /**
     * Default orders by the stored position, which the drag methods rewrite. Title and Author
     * order by reading, then name. Add orders by the date the book was added.
     */
    public enum SortType {
        Default, Title, Author, Add
    }

    /**
     * Selects every joined column plus the ShelfBook id under the alias "_id", which Android
     * cursor adapters look for. The Right join is a left outer join so that books with no right
     * still appear. The search argument is compared to the book's series id, so this lists one
     * series' books on one shelf, in ascending row order.
     */
    public static Where<ShelfBook> queryShelfBooks(long shelfId, String search) {
        return SQLite.select(Property.ALL_PROPERTY, ShelfBook_Table.id.as("_id")).from(ShelfBook.class)
                .join(UserBook.class, Join.JoinType.INNER)
                .using(UserBook_Table.userBookId)
                .join(Right.class, Join.JoinType.LEFT_OUTER)
                .using(Right_Table.userBookId)
                .join(Book.class, Join.JoinType.INNER).using(Book_Table.bookId)
                .join(Series.class, Join.JoinType.INNER).using(Series_Table.seriesId)
                .join(Author.class, Join.JoinType.INNER).using(Author_Table.authorId)
                .where(ShelfBook_Table.shelfId.eq(shelfId))
                .and(Book_Table.seriesId.eq(search)).orderBy(Book_Table.row, true);
    }

    /**
     * ここでは DISTINCT とってないので UserBook_Table だけにしたほうがいいかも
     */
    public static Where<ShelfBook> sortedShelfBooks(long shelfId,
                                                    SortType sortType) {
        // The joins match queryShelfBooks. addRight deletes a UserBook's existing rights before
        // adding one, which keeps the Right join from multiplying rows for rights added that way.
        Where<ShelfBook> shelfBookWhere = SQLite.select(Property.ALL_PROPERTY, ShelfBook_Table.id.as("_id"))
                .from(ShelfBook.class)
                .join(UserBook.class, Join.JoinType.INNER)
                .using(UserBook_Table.userBookId)
                .join(Right.class, Join.JoinType.LEFT_OUTER)
                .using(Right_Table.userBookId)
                .join(Book.class, Join.JoinType.INNER).using(Book_Table.bookId)
                .join(Series.class, Join.JoinType.INNER).using(Series_Table.seriesId)
                .join(Author.class, Join.JoinType.INNER).using(Author_Table.authorId)
                .where(ShelfBook_Table.shelfId.eq(shelfId));

        // Order flag: true is ascending, false is descending
        switch (sortType) {
            // Newest books come first. Books added at the same time keep a stable order through
            // the descending userBookId.
            case Add:
                return shelfBookWhere.orderBy(UserBook_Table.addedDate, false).orderBy(UserBook_Table.userBookId, false);
            // Series reading is compared before the display name, so titles sort by their reading
            // and the name only breaks ties. Row orders books within a series.
            case Title:
                return shelfBookWhere.orderBy(Series_Table.reading, true)
                        .orderBy(Series_Table.name, true)
                        .orderBy(Book_Table.row, true);
            // Books group by author, then by series within each author, then by row.
            case Author:
                return shelfBookWhere.orderBy(Author_Table.reading, true)
                        .orderBy(Author_Table.name, true)
                        .orderBy(Series_Table.reading, true)
                        .orderBy(Series_Table.name, true)
                        .orderBy(Book_Table.row, true);
            // Position is descending because reorderShelfItem computes new positions for a list
            // shown highest-first.
            default:
                return shelfBookWhere.orderBy(ShelfBook_Table.position, false);
        }
    }

    /**
     * Returns one row per series on the shelf. ShelfBook is joined on the shelf id, and Book on
     * both book id and series id, so only the shelf's books of that ShelfSeries' series count. The
     * extra max column is the newest added date when sorting by Add, otherwise the highest row. In
     * SQLite, bare columns in a group with a single max() come from the row that holds the
     * maximum.
     */
    public static Where<ShelfSeries> sortedShelfSeries(long shelfId, SortType sortType) {
        Where<ShelfSeries> shelfSeriesWhere;

        shelfSeriesWhere = SQLite.select(Property.ALL_PROPERTY, ShelfSeries_Table.id.as("_id"),
                Method.max(sortType == SortType.Add ? UserBook_Table.addedDate : Book_Table.row))
                .from(ShelfSeries.class)
                .join(ShelfBook.class, Join.JoinType.INNER).using(Shelf_Table.shelfId)
                .join(UserBook.class, Join.JoinType.INNER).using(UserBook_Table.userBookId)
                .join(Right.class, Join.JoinType.LEFT_OUTER).using(Right_Table.userBookId)
                .join(Book.class, Join.JoinType.INNER).using(Book_Table.bookId, Series_Table.seriesId)
                .join(Series.class, Join.JoinType.INNER).using(Series_Table.seriesId)
                .join(Author.class, Join.JoinType.INNER).using(Author_Table.authorId)
                .where(ShelfSeries_Table.shelfId.eq(shelfId))
                .groupBy(Book_Table.seriesId);

        // The branches mirror sortedShelfBooks, but apply to the grouped rows.
        switch (sortType) {
            case Add:
                return shelfSeriesWhere.orderBy(UserBook_Table.addedDate, false).orderBy(UserBook_Table.userBookId, false);
            case Title:
                return shelfSeriesWhere.orderBy(Series_Table.reading, true)
                        .orderBy(Series_Table.name, true)
                        .orderBy(Book_Table.row, true);
            case Author:
                return shelfSeriesWhere
                        .orderBy(Author_Table.reading, true)
                        .orderBy(Author_Table.name, true)
                        .orderBy(Series_Table.reading, true)
                        .orderBy(Series_Table.name, true)
                        .orderBy(Book_Table.row, true);
            default:
                return shelfSeriesWhere.orderBy(ShelfSeries_Table.position, false);
        }
    }

    /**
     * The ids are ShelfBook ids. They are moved onto the current user's main or secret shelf.
     */
    public static void addToShelf(long[] ids, boolean isSecret) {
        Shelf shelf = isSecret ? getSecretShelf() : getMainShelf();
        addBooksToShelf(ids, shelf.getId());
    }

    /**
     * The ids are ShelfSeries ids. removeBooksFromShelf moves all of their books onto the chosen
     * shelf of the current user.
     */
    public static void removeFromShelf(long[] ids, boolean isSecret) {
        Shelf shelf = isSecret ? getSecretShelf() : getMainShelf();
        removeBooksFromShelf(ids, shelf.getId());
    }

    /**
     * Switch current user and other db thing
     *
     * @param userId; null is for guest
     * @return currentUser
     */
    public static User switchUser(String userId) {
        // A null id maps to the fixed id "guest". No event is posted when the requested user is
        // already current.
        String newUserId;
        boolean isGuest = false;

        if (userId == null) {
            newUserId = "guest";
            isGuest = true;
        } else {
            newUserId = userId;
        }
        if (currentUser != null && currentUser.userId.equals(newUserId)) {
            return currentUser;
        }

        boolean isNewlyCreatedUser = false;

        // Loads the user, or creates one on the first switch to that id.
        currentUser = User.find(newUserId);
        if (currentUser == null) {
            currentUser = User.create(newUserId);
            isNewlyCreatedUser = true;
            // A new non-guest user takes over the rows of a stored user with id "authorized". Its
            // books and shelves are re-owned, that user row is deleted, and the new user is no
            // longer reported as newly created.
            if (!isGuest) {
                User authorizedUser = User.find("authorized");
                if (authorizedUser != null) {
                    // Move UserBooks and Shelves to this user
                    SQLite.update(UserBook.class)
                            .set(UserBook_Table.userId.eq(currentUser.userId))
                            .where(UserBook_Table.userId.eq(authorizedUser.userId)).execute();
                    SQLite.update(Shelf.class)
                            .set(Shelf_Table.userId.eq(currentUser.userId))
                            .where(Shelf_Table.userId.eq(authorizedUser.userId)).execute();
                    authorizedUser.delete();
                    isNewlyCreatedUser = false; // user contains books from the authorized user
                }
            }
        }

        // Need to ensure main (type 0) / secret (type 1) shelf exist
        if (currentUser.getShelves(0).size() == 0) {
            List<Shelf> mainShelf = new ArrayList<>();
            mainShelf.add(Shelf.create(currentUser, shelfName, 0));
        }
        if (currentUser.getShelves(1).size() == 0) {
            List<Shelf> secretShelf = new ArrayList<>();
            secretShelf.add(Shelf.create(currentUser, secretShelfName, 1));
        }

        // Posted after the shelves exist, so listeners can query them right away.
        AppBus.postEvent(new UserChangeEvent(currentUser, isNewlyCreatedUser));

        return currentUser;
    }

    /**
     * Deletes every right that getRights returns for the book before creating the new one.
     */
    public static Right addRight(byte[] data, String xml, UserBook userBook) {
        for (Right right : userBook.getRights()) {
            right.delete();
        }
        Right right = Right.create(data, xml, userBook);
        notifyDataChanged();
        return right;
    }

    /**
     * parse str to Date
     *
     * @param key  key to decode str
     * @param str  time string(encoded)
     * @return Date
     */
    public static Date parseDate(final String key, final String str) {
        if (str == null) return null;

        AppCipher appCipher = new AppCipher();
        if (key != null) {
            appCipher = new AppCipher(appCipher.decrypt(key));
        }
        String dateString = appCipher.decryptString(str);

        // The decrypted text must be fourteen digits: four-digit year, then month, day, hour,
        // minute and second. Locale.US keeps digit parsing independent of the device locale, and
        // the fields are read as Asia/Tokyo wall time.
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        TimeZone japan = TimeZone.getTimeZone("Asia/Tokyo");
        dateFmt.setTimeZone(japan);

        if (dateString == null || dateString.length() == 0) {
            return null;
        }

        Date date = null;
        try {
            date = dateFmt.parse(dateString);
        } catch (ParseException e) {
            return null;
        }

        return date;
    }

    /**
     * Book is aliased B and left-joined to UserBook on book id. Rows whose UserBook side is null
     * are books that no user book references any more.
     */
    private static void removeOrphanBooks() {
        List<Book> books = SQLite.select(Property.ALL_PROPERTY,
                UserBook_Table.bookId.withTable(NameAlias.of("UserBook")).as("user_book_book_id"),
                Book_Table.bookId.withTable(NameAlias.of("B")).as("book_book_id"))
                .from(Book.class).as("B")
                .join(UserBook.class, Join.JoinType.LEFT_OUTER)
                .using(Book_Table.bookId)
                .where(UserBook_Table.bookId.as("user_book_book_id").isNull())
                .queryList();

        // The delete event is posted before the row is removed, so listeners still get the id
        // while the book exists.
        for (Book book : books) {
            AppBus.postEvent(new BookDeleteEvent(book.bookId));
            book.delete();
        }
    }

    /**
     * A ShelfSeries survives only if its shelf still holds a ShelfBook whose UserBook and Book
     * exist and whose book is in that series. Because UserBook is inner-joined, ShelfBook rows
     * whose UserBook was deleted do not keep a series alive.
     */
    private static void removeOrphanShelfSeries() {

        Where<ShelfSeries> shelfSeriesWithBooks = SQLite.select(ShelfSeries_Table.id)
                .from(ShelfSeries.class)
                .join(ShelfBook.class, Join.JoinType.INNER).using(Shelf_Table.shelfId)
                .join(UserBook.class, Join.JoinType.INNER).using(UserBook_Table.userBookId)
                .join(Book.class, Join.JoinType.INNER).using(Book_Table.bookId, Series_Table.seriesId)
                .where();

        // Delete task

        SQLite.delete().from(ShelfSeries.class)
                .where(ShelfSeries_Table.id.notIn(shelfSeriesWithBooks))
                .execute();
    }

    /**
     * The UserBooks are found through a ShelfBook subquery, so they must be deleted while those
     * ShelfBook rows still point at this shelf. The shelf is removed after that.
     */
    public static void removeShelf(long shelfId) {
        // Delete references first

        SQLite.delete().from(UserBook.class)
                .where(UserBook_Table.userBookId
                        .in(SQLite.select(ShelfBook_Table.userBookId)
                                .from(ShelfBook.class)
                                .where(ShelfBook_Table.shelfId.eq(shelfId))))
                .execute();

        Delete.table(Shelf.class, Shelf_Table.shelfId.eq(shelfId));

        // Books whose last UserBook went with the shelf are removed afterwards.
        removeOrphanBooks();

        notifyDataChanged();
    }

    /**
     * The ids are ShelfBook ids. They are boxed into a list to feed the IN clause.
     */
    public static void removeShelfBooks(long[] ids) {

        ArrayList<Long> shelfBookIds = new ArrayList<Long>();
        for (int i = 0; i < ids.length; ++i) {
            shelfBookIds.add(ids[i]);
        }

        SQLite.delete().from(UserBook.class)
                .where(UserBook_Table.userBookId
                        .in(SQLite.select(ShelfBook_Table.userBookId)
                                .from(ShelfBook.class)
                                .where(ShelfBook_Table.id.in(shelfBookIds))))
                .execute();

        // Series cleanup runs before book cleanup. A series whose books all lost their UserBook
        // then drops off the shelf.
        removeOrphanShelfSeries();
        removeOrphanBooks();

        notifyDataChanged();
    }

    /**
     * The ids are ShelfSeries ids. Each one expands to the user books of its series on its shelf.
     */
    public static void removeShelfSeries(long[] ids) {

        ArrayList<Long> shelfSeriesIds = new ArrayList<Long>();
        for (int i = 0; i < ids.length; ++i) {
            shelfSeriesIds.add(ids[i]);
        }

        // The subquery starts from ShelfSeries, so it is only valid until the ShelfSeries rows are
        // deleted below.
        Where<ShelfSeries> userBookIds = SQLite.select(UserBook_Table.userBookId)
                .from(ShelfSeries.class)
                .join(ShelfBook.class, Join.JoinType.INNER).using(Shelf_Table.shelfId)
                .join(UserBook.class, Join.JoinType.INNER).using(UserBook_Table.userBookId)
                .join(Book.class, Join.JoinType.INNER).using(Book_Table.bookId, Series_Table.seriesId)
                .where(ShelfSeries_Table.id.in(shelfSeriesIds));

        // Delete task
        SQLite.delete().from(UserBook.class)
                .where(UserBook_Table.userBookId.in(userBookIds))
                .execute();

        // Runs after the UserBook delete, which still needs these rows for its subquery.
        SQLite.delete().from(ShelfSeries.class)
                .where(ShelfSeries_Table.id.in(shelfSeriesIds))
                .execute();

        removeOrphanBooks();

        notifyDataChanged();
    }

    /**
     * Books that lose their last UserBook are removed as well.
     */
    public static void removeUserBook(UserBook userBook) {
        userBook.delete();
        removeOrphanBooks();
        notifyDataChanged();
    }

    /**
     * Resets DBFlow only. currentUser and the shelf labels keep their values.
     */
    public static void clearDatabase() {
        FlowManager.reset();
    }

    /**
     * Returns the current user's books on shelves of type 1, the secret shelves. The alias UB
     * qualifies the user id column, which belongs to UserBook.
     */
    public static List<Book> getBooks() {
        return new Select().from(Book.class).join(UserBook.class, Join.JoinType.INNER)
                .as("UB").using(Book_Table.bookId)
                .join(ShelfBook.class, Join.JoinType.INNER).using(UserBook_Table.userBookId)
                .join(Shelf.class, Join.JoinType.INNER).using(Shelf_Table.shelfId)
                .where(User_Table.userId.withTable(NameAlias.of("UB")).eq(getUserId()))
                .and(Shelf_Table.type.eq(1))
                .queryList();
    }

    public static List<UserBook> getUserBooks() {
        return UserBook.findAll(currentUser);
    }

    /**
     * Type 0 is the main shelf, which switchUser guarantees exists.
     */
    private static Shelf getMainShelf() {
        return currentUser.getShelf(0);
    }

    public static String getShelfName() {
        return shelfName;
    }

    /**
     * Type 1 is the secret shelf.
     */
    private static Shelf getSecretShelf() {
        return currentUser.getShelf(1);
    }

    public static String getSecretShelfName() {
        return secretShelfName;
    }

    public static Series getSeries(String id) {
        return Series.find(id);
    }

    public static List<Shelf> getShelves(boolean forSecret) {
        return currentUser.getShelves(forSecret ? 1 : 0);
    }

    /**
     * permitId is the key that addPermit builds from the service id and the permit id.
     */
    public static UserBook getUserBook(String permitId) {
        return UserBook.find(currentUser, permitId);
    }

    /**
     * Throws if neither init nor switchUser has set a current user.
     */
    public static String getUserId() {
        return currentUser.userId;
    }

    /**
     * The labels must be loaded before switchUser can create shelves, and FlowManager must start
     * before any query.
     */
    public static void init(Context context, String userId) {
        shelfName = context.getString(R.string.shelf);
        secretShelfName = context.getString(R.string.secret_shelf);
        FlowManager.init(context);
        switchUser(userId);
    }

    /**
     * Returns the existing UserBook when this permit is already stored for the current user. For
     * example, service_id "s1" and permit_id "42" give the key "s1/42".
     */
    public static UserBook addPermit(MDCMSPermit permit) {
        String permitId = permit.service_id + "/" + permit.permit_id;
        UserBook userBook = getUserBook(permitId);
        if (userBook != null) return userBook;

        User curUser = currentUser;

        Publisher pub = Publisher.create(permit.publisher_id, permit.publisher_name,
                permit.publisher_read);
        Author author = Author.create(permit.author_id, permit.author_name, permit.author_read);
        Series series = Series.create(permit.title_id, permit.title_name,
                permit.title_read, permit.title_info, permit.magazine_name, pub, author);
        Book book = Book.create(permitId, permit.permit_name, permit.permit_read,
                permit.permit_info, series, permit.row);
        Shelf shelf = getMainShelf();

        userBook = UserBook.create(curUser, book);

        // A right is only stored when download_limit is not "-1" and retry_limit is present. The
        // retry value goes in as the xml argument, with null data.
        if (!"-1".equals(permit.download_limit) && null != permit.retry_limit) {
            addRight(null, permit.retry_limit, userBook);
        }

        // New permits always land on the main shelf. The series entry is ensured first, then the
        // ShelfBook is linked.
        ShelfSeries.add(shelf.getId(), series.seriesId);
        ShelfBook.create(shelf, userBook);

        notifyDataChanged();

        return userBook;
    }

    /**
     * Passes a null name and maps the flag to type 1 or 0. The result is whatever Shelf.create
     * returns for the current user.
     */
    public static Shelf getShelf(boolean isSecret) {
        return Shelf.create(currentUser, null,
                isSecret ? 1 : 0);
    }

    public static boolean isReady() {
        return true;
    }

    /**
     * Gives the dragged row the midpoint of its new neighbours' positions, read from the cursor in
     * display order (position descending). Moving down uses the rows at target and target+1,
     * moving up uses target-1 and target. For example, with positions 5,4,3,2, dragging index 0 to
     * 2 gives (3+2)/2 = 2.5.
     */
    public static void reorderShelfItem(Cursor cursor, long id,
                                        int orgPosition, int targetPosition, boolean dragShelfSeries) {
        final Class<?> tableClass =
                dragShelfSeries ? ShelfSeries.class : ShelfBook.class;
        // The cursor must carry a series_position or book_position column for the dragged kind.
        final int cursorColumnIndex = cursor.getColumnIndex(dragShelfSeries
                ? "series_position" : "book_position");

        int aboveIndex = orgPosition < targetPosition ? targetPosition : targetPosition - 1;
        int belowIndex = orgPosition < targetPosition ? targetPosition + 1 : targetPosition;

        double below = 0;
        // Dropping past the last row leaves below at 0, so the new position is half of the last
        // row's position.
        if (belowIndex < cursor.getCount()) {
            cursor.moveToPosition(belowIndex);
            below = cursor.getDouble(cursorColumnIndex);
        }
        double above = 0;
        // Dropping at the top sets the position one above the first row. A first position of 5
        // gives 6.
        if (aboveIndex < 0) {
            above = below + 2;
        } else {
            cursor.moveToPosition(aboveIndex);
            above = cursor.getDouble(cursorColumnIndex);
        }

        double position = (above + below) / 2.0;

        if (dragShelfSeries) {
            SQLite.update(tableClass)
                    .set(ShelfSeries_Table.position.eq(position))
                    .where(ShelfSeries_Table.id.eq(id)).executeUpdateDelete();
        } else {
            SQLite.update(tableClass)
                    .set(ShelfBook_Table.position.eq(position))
                    .where(ShelfBook_Table.id.eq(id)).executeUpdateDelete();
        }

        notifyDataChanged();
    }

    /**
     * The ids are ShelfBook ids. The books move first, so the series cleanup at the end sees them
     * on the new shelf.
     */
    public static void addBooksToShelf(long[] ids, long shelfId) {

        ArrayList<Long> shelfBookIds = new ArrayList<Long>();
        for (int i = 0; i < ids.length; ++i) {
            shelfBookIds.add(ids[i]);
        }

        SQLite.update(ShelfBook.class)
                .set(ShelfBook_Table.shelfId.eq(shelfId))
                .where(ShelfBook_Table.id.in(shelfBookIds))
                .executeUpdateDelete();

        // Only the seriesId column is selected, so each Series carries just its id. groupBy yields
        // one id per series.
        List<Series> seriesList = SQLite.select(Book_Table.seriesId).from(Series.class)
                .join(Book.class, Join.JoinType.INNER).using(Series_Table.seriesId)
                .join(UserBook.class, Join.JoinType.INNER).using(Book_Table.bookId)
                .join(ShelfBook.class, Join.JoinType.INNER).using(UserBook_Table.userBookId)
                .where(ShelfBook_Table.id.in(shelfBookIds))
                .groupBy(Series_Table.seriesId).queryList();

        for (Series series : seriesList) {
            ShelfSeries.add(shelfId, series.seriesId);
        }

        // Drops ShelfSeries entries on the old shelves that have no books left.
        removeOrphanShelfSeries();
        notifyDataChanged();
    }

    /**
     * The list must be in ascending position order, which the index math assumes. For example,
     * with positions 1,2,3,4, dragging index 0 to 2 reads 3 and 4, which gives 3.5.
     */
    public static void reorderShelves(List<Shelf> shelves, int dragStartPosition,
                                      int dragEndPosition) {

        int aboveIndex = dragStartPosition < dragEndPosition ? dragEndPosition + 1 : dragEndPosition;
        int belowIndex = dragStartPosition < dragEndPosition ? dragEndPosition : dragEndPosition - 1;

        double below = 0;
        // Dropping at index 0 leaves below at 0, so the shelf gets half of the first position.
        if (belowIndex >= 0) {
            below = shelves.get(belowIndex).position;
        }

        double above = 0;
        // Dropping past the end sets the position one above the last shelf.
        if (aboveIndex < shelves.size()) {
            above = shelves.get(aboveIndex).position;
        } else {
            above = below + 2;
        }

        Shelf shelf = shelves.get(dragStartPosition);
        shelf.position = (above + below) / 2.0;
        shelf.save();

        notifyDataChanged();
    }

    /**
     * The ids are ShelfSeries ids. All of their books move to shelfId, and each series gets an
     * entry there.
     */
    public static void removeBooksFromShelf(long[] ids, long shelfId) {
        ArrayList<Long> shelfSeriesIds = new ArrayList<Long>();
        for (int i = 0; i < ids.length; ++i) {
            shelfSeriesIds.add(ids[i]);
        }

        Where<ShelfSeries> shelfBookIds = SQLite.select(ShelfBook_Table.id)
                .from(ShelfSeries.class)
                .join(ShelfBook.class, Join.JoinType.INNER).using(Shelf_Table.shelfId)
                .join(UserBook.class, Join.JoinType.INNER).using(UserBook_Table.userBookId)
                .join(Book.class, Join.JoinType.INNER).using(Book_Table.bookId, Series_Table.seriesId)
                .where(ShelfSeries_Table.id.in(shelfSeriesIds));

        SQLite.update(ShelfBook.class)
                .set(ShelfBook_Table.shelfId.eq(shelfId))
                .where(ShelfBook_Table.id.in(shelfBookIds))
                .executeUpdateDelete();

        // These ShelfSeries rows are read before removeOrphanShelfSeries, which deletes them once
        // their books have moved away.
        List<ShelfSeries> shelfSeriesList = new Select().from(ShelfSeries.class)
                .where(ShelfSeries_Table.id.in(shelfSeriesIds)).queryList();

        for (ShelfSeries shelfSeries : shelfSeriesList) {
            ShelfSeries.add(shelfId, shelfSeries.getSeriesId());
        }

        removeOrphanShelfSeries();
        notifyDataChanged();
    }
}
