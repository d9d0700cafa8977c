/*
 * Checks the app's database facade DB on a fresh database per test. It covers user switching,
 * adding store permits as books, series and rights, and the sorted shelf cursors and shelf edits.
 * Permits come from StoreServerSupport.permit and are adjusted in setUp. The test subscribes on
 * the app bus, so user-change events and the ids of deleted books collect in events in posting
 * order. The helpers read a column or collect _id values for chosen book ids, and close each
 * cursor they read.
 */
package jp.velvaro.mdviewer.data;

import static jp.velvaro.mdcms.StoreServerSupport.permit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.event.UserChangeEvent;
import jp.velvaro.mdviewer.data.model.Book;
import jp.velvaro.mdviewer.data.model.Series;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.data.model.User;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.library.BookDeleteEvent;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
    /**
     * Holds UserChangeEvent objects and, for deletions, bare book id strings, so deletions can be
     * compared against lists of ids.
     */
    private final List<Object> events = new ArrayList<>();
    private MDCMSPermit sea1, sea2, apple;

    @Subscribe
    public void onUserChanged(UserChangeEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onBookDeleted(BookDeleteEvent event) {
        events.add(event.bookId);
    }

    @Before
    public void setUp() throws Exception {
        Databases.fresh(null);
        // The app puts its bundled book on a new user's shelf; these tests start without it.
        DB.removeUserBook(DB.getUserBook("/welcome.epub"));
        AppBus.registerSubscriber(this);
        sea1 = permit("s1", "p1", "t1", "Sea", "Sea 1");
        sea1.row = 1;
        sea2 = permit("s1", "p2", "t1", "Sea", "Sea 2");
        sea2.row = 2;
        apple = permit("s1", "p3", "t2", "Apple", "Apple 1");
        // Apple's author reading "Zed" sorts after Sea's "Author of Sea", which fixes the author
        // order checked below. Its download and retry limits give it a right record, while the Sea
        // permits have none.
        apple.author_read = "Zed";
        apple.download_limit = "3";
        apple.retry_limit = "20301231235959";
    }

    @After
    public void tearDown() {
        AppBus.unregisterSubscriber(this);
    }

    private void addAll() {
        DB.addPermit(sea1);
        DB.addPermit(sea2);
        DB.addPermit(apple);
    }

    /**
     * Takes the first non-secret shelf as the main shelf.
     */
    private static long mainShelf() {
        return DB.getShelves(false).get(0).getId();
    }

    /** A column of every row of the cursor, which it closes. */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    /**
     * Returns the _id of each row whose book_id is one of bookIds, in cursor order rather than
     * argument order. It also works on series cursors, whose rows carry a book_id.
     */
    private static long[] ids(Cursor cursor, String... bookIds) {
        List<String> wanted = Arrays.asList(bookIds);
        List<Long> found = new ArrayList<>();
        while (cursor.moveToNext()) {
            if (wanted.contains(cursor.getString(cursor.getColumnIndexOrThrow("book_id")))) {
                found.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            }
        }
        cursor.close();
        long[] ids = new long[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = found.get(i);
        }
        return ids;
    }

    @Test
    public void switchUserStartsAsGuestAndNewAccountTakesOverAuthorized() {
        // Before any switch the user is guest, with one normal and one secret shelf.
        assertEquals("guest", DB.getUserId());
        assertEquals("Bookshelf", DB.getShelves(false).get(0).name);
        assertEquals("Secret bookshelf", DB.getShelves(true).get(0).name);

        // An "authorized" user with its own shelf and book is created so the first real account
        // can be shown to take them over.
        User authorized = User.create("authorized");
        long authorizedShelf = Shelf.create(authorized, "Old", 0).getId();
        UserBook.create(authorized, DB.addPermit(sea1).getBook());
        // Cleared so that events.get(0) is the switch's own event.
        events.clear();

        DB.switchUser("acct-1");
        // Taking over the authorized user posts clearBundle false. The new account then owns that
        // user's shelf and book, and the authorized user is gone.
        assertFalse(((UserChangeEvent) events.get(0)).clearBundle);
        assertEquals(1, DB.getUserBooks().size());
        assertEquals(authorizedShelf, mainShelf());
        assertEquals("Sea 1", DB.getUserBooks().get(0).getBook().name);
        assertNull(User.find("authorized"));
        assertEquals(1, DB.getShelves(true).size());

        // Switching to the current account again posts nothing, so events still holds one entry.
        DB.switchUser("acct-1");
        assertEquals(1, events.size());
        // A different account posts clearBundle true and starts with only the bundled welcome
        // book. Switching to null returns to guest.
        DB.switchUser("acct-2");
        assertTrue(((UserChangeEvent) events.get(1)).clearBundle);
        assertEquals("/welcome.epub", DB.getUserBooks().get(0).getPermitKey());
        DB.switchUser(null);
        assertEquals("guest", DB.getUserId());
    }

    @Test
    public void addPermitRecordsBooksSeriesShelvesAndRightOnce() throws Exception {
        addAll();
        assertEquals(3, DB.getUserBooks().size());
        UserBook sea1Book = DB.getUserBook("s1/p1");
        Book book = sea1Book.getBook();
        assertEquals("Sea 1", book.name);
        assertEquals("Sea", book.getSeries().name);
        assertEquals("Apple", DB.getSeries("t2").name);
        // Sea 1's permit has no limits, so its user book has no right, while Apple's has one.
        assertNull(sea1Book.getRight());

        assertNotNull(DB.getUserBook("s1/p3").getRight());
        // The first Default row is Apple, the last added, so the expiration parsed from its key
        // and expiration columns equals its retry_limit read as Asia/Tokyo time.
        Cursor books = DB.sortedShelfBooks(mainShelf(), DB.SortType.Default).query();
        books.moveToFirst();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals(format.parse("20301231235959"), DB.parseDate(books.getString(books.getColumnIndex("key")),
                books.getString(books.getColumnIndex("expiration"))));
        books.close();

        // Series come newest first: t2 (Apple) before t1 (Sea).
        assertEquals(Arrays.asList("t2", "t1"), column(DB.sortedShelfSeries(mainShelf(), DB.SortType.Default).query(), "series_id"));
        // Adding an existing permit again returns the same user book and adds no rows: still 3
        // books and 2 series.
        assertEquals(sea1Book.getId(), DB.addPermit(sea1).getId());
        assertEquals(3, DB.getUserBooks().size());
        assertEquals(3, column(DB.sortedShelfBooks(mainShelf(), DB.SortType.Default).query(), "book_id").size());
        assertEquals(2, column(DB.sortedShelfSeries(mainShelf(), DB.SortType.Default).query(), "series_id").size());
    }

    @Test
    public void shelfCursorsSortAndCarryTheAdaptersColumns() {
        addAll();
        long shelf = mainShelf();
        // Default and Add both list books newest-added first: p3, p2, p1.
        assertEquals(Arrays.asList("s1/p3", "s1/p2", "s1/p1"), column(DB.sortedShelfBooks(shelf, DB.SortType.Default).query(), "book_id"));
        assertEquals(Arrays.asList("s1/p3", "s1/p2", "s1/p1"), column(DB.sortedShelfBooks(shelf, DB.SortType.Add).query(), "book_id"));
        // Title order compares book names: "Apple 1", then "Sea 1", "Sea 2".
        assertEquals(Arrays.asList("s1/p3", "s1/p1", "s1/p2"), column(DB.sortedShelfBooks(shelf, DB.SortType.Title).query(), "book_id"));
        // Author order puts both Sea books ("Author of Sea") before Apple ("Zed").
        assertEquals(Arrays.asList("s1/p1", "s1/p2", "s1/p3"), column(DB.sortedShelfBooks(shelf, DB.SortType.Author).query(), "book_id"));
        // Series sort by series name under Title and by author reading under Author, so the two
        // orders are reversed.
        assertEquals(Arrays.asList("Apple", "Sea"), column(DB.sortedShelfSeries(shelf, DB.SortType.Title).query(), "series_name"));
        assertEquals(Arrays.asList("Sea", "Apple"), column(DB.sortedShelfSeries(shelf, DB.SortType.Author).query(), "series_name"));
        // queryShelfBooks keeps only series t1, giving p1 then p2.
        assertEquals(Arrays.asList("s1/p1", "s1/p2"), column(DB.queryShelfBooks(shelf, "t1").query(), "book_id"));

        Cursor books = DB.sortedShelfBooks(shelf, DB.SortType.Default).query();
        // These are the columns the shelf adapters read; a missing column makes getColumnIndex
        // return -1.
        for (String name : new String[] {"_id", "book_id", "book_name", "series_name", "author_name", "key", "expiration", "shelf_book_id", "book_position"}) {
            assertTrue(name, books.getColumnIndex(name) >= 0);
        }
        books.close();
        Cursor series = DB.sortedShelfSeries(shelf, DB.SortType.Default).query();
        assertTrue(series.getColumnIndex("series_id") >= 0 && series.getColumnIndex("series_position") >= 0);
        series.moveToFirst();
        // The first series row (Apple, which has a right) carries a non-null expiration.
        assertNotNull(series.getString(series.getColumnIndex("expiration")));
        series.close();
    }

    @Test
    public void reorderMoveAndDelete() {
        addAll();
        long shelf = mainShelf();
        Cursor cursor = DB.sortedShelfBooks(shelf, DB.SortType.Default).query();
        long sea1Id = ids(DB.sortedShelfBooks(shelf, DB.SortType.Default).query(), "s1/p1")[0];
        // The call reads the open Default cursor, so it is closed only afterwards. Moving Sea 1
        // from position 2 to 0 gives p1, p3, p2.
        DB.reorderShelfItem(cursor, sea1Id, 2, 0, false);
        cursor.close();
        assertEquals(Arrays.asList("s1/p1", "s1/p3", "s1/p2"), column(DB.sortedShelfBooks(shelf, DB.SortType.Default).query(), "book_id"));

        Shelf other = DB.getShelf(false);
        // Adding p3 to the other shelf also takes it off the main shelf, which is left with series
        // t1 only.
        DB.addBooksToShelf(ids(DB.sortedShelfBooks(shelf, DB.SortType.Default).query(), "s1/p3"), other.getId());
        assertEquals(Arrays.asList("s1/p3"), column(DB.sortedShelfBooks(other.getId(), DB.SortType.Default).query(), "book_id"));
        assertEquals(Arrays.asList("t1"), column(DB.sortedShelfSeries(shelf, DB.SortType.Default).query(), "series_id"));

        // Removing the t1 series rows with true clears it from the main shelf. The secret shelf
        // then holds p2, which is found there next.
        DB.removeFromShelf(ids(DB.sortedShelfSeries(shelf, DB.SortType.Default).query(), "s1/p1", "s1/p2"), true);
        assertEquals(2, DB.getBooks().size());
        assertTrue(column(DB.sortedShelfSeries(shelf, DB.SortType.Default).query(), "series_id").isEmpty());
        long secret = DB.getShelves(true).get(0).getId();
        // addToShelf with false brings p2 back to the main shelf on its own.
        DB.addToShelf(ids(DB.sortedShelfBooks(secret, DB.SortType.Default).query(), "s1/p2"), false);
        assertEquals(Arrays.asList("s1/p2"), column(DB.sortedShelfBooks(shelf, DB.SortType.Default).query(), "book_id"));

        // Deleting p3's row posts its id, removes its user book, and leaves the other shelf with
        // no books and no series.
        DB.removeShelfBooks(ids(DB.sortedShelfBooks(other.getId(), DB.SortType.Default).query(), "s1/p3"));
        assertEquals(Arrays.asList("s1/p3"), events);
        assertNull(DB.getUserBook("s1/p3"));
        assertFalse(other.hasBooks());
        assertTrue(column(DB.sortedShelfSeries(other.getId(), DB.SortType.Default).query(), "series_id").isEmpty());

        // Only p1 is still on the secret shelf, so deleting the series there deletes p1 alone. p2,
        // on the main shelf, remains as the single user book.
        DB.removeShelfSeries(ids(DB.sortedShelfSeries(secret, DB.SortType.Default).query(), "s1/p1", "s1/p2"));
        assertNull(DB.getUserBook("s1/p1"));
        assertEquals(Arrays.asList("s1/p3", "s1/p1"), events);
        assertEquals(1, DB.getUserBooks().size());
    }
}
