/*
 * Drives the library screens under Robolectric against a store server restarted for each test and
 * a fresh database seeded with three permits: two "Sea" books sharing "t1" and one "Apple" book.
 * Each test acts through views, menu clicks, dialogs taken from ShadowDialog, or private fields
 * reached by reflection. It then checks the database, the intents that were started and the files
 * on disk. Main-looper work is run with idle(), which advances the looper by 500 ms. Store and
 * download work is awaited with until() or with real-time loops that idle the looper and sleep.
 */
package jp.velvaro.mdviewer.library;

import static jp.velvaro.mdcms.StoreServerSupport.permit;
import static jp.velvaro.mdcms.StoreServerSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.StoreServerSupport;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdcms.server.MDCMSServer;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.Databases;
import jp.velvaro.mdviewer.viewer.ViewerActivity;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    /**
     * Restarted in setUp, so the accounts, permits and grants a test adds to it do not carry into
     * the next test.
     */
    private MDCMSServer server;
    private LibraryActivity activity;

    @Before
    public void setUp() throws Exception {
        // Order matters here: the server and the profile are reset, then the database is rebuilt,
        // and only then are permits added and the activity built, so the first shelf load sees
        // exactly this seed.
        server = StoreServerSupport.restartServer();
        MDCMSProfile.getInstance(RuntimeEnvironment.getApplication()).reset();
        Databases.fresh(null);
        // The two Sea permits share "s1" and "t1" and differ only in their row values (1 and 2).
        // Title mode later groups them as one series holding two books.
        MDCMSPermit sea1 = permit("s1", "p1", "t1", "Sea", "Sea 1");
        sea1.row = 1;
        MDCMSPermit sea2 = permit("s1", "p2", "t1", "Sea", "Sea 2");
        sea2.row = 2;
        DB.addPermit(sea1);
        DB.addPermit(sea2);
        DB.addPermit(permit("s1", "p3", "t2", "Apple", "Apple 1"));
        // setup() takes the activity through create, start and resume, and idle() lets the first
        // shelf load finish before any test looks at it.
        activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        idle();
    }

    /**
     * Advances the paused main looper's clock by 500 ms, running every task posted or delayed
     * within that window.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }


    /**
     * Several ShelfFragments can be attached at once, so only the one that is resumed and actually
     * shown counts. Returns null if there is none, and callers dereference the result directly.
     */
    private ShelfFragment shelf() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ShelfFragment && fragment.isResumed() && fragment.getView() != null
                    && fragment.getView().isShown()) {
                return (ShelfFragment) fragment;
            }
        }
        return null;
    }

    private RecyclerView books() {
        return shelf().getView().findViewById(R.id.recyclerView);
    }

    /** The titles shown on the current shelf, in order. */
    private List<String> titles() {
        // RecyclerView only creates child views once it has been measured and laid out, so the
        // list is forced to 480x2000 px first. Only children that fit in that area are read.
        RecyclerView list = books();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            android.widget.TextView title = item.findViewById(R.id.content_title);
            if (title == null) {
                // Rows without content_title use R.id.text for their title instead.
                title = item.findViewById(R.id.text);
            }
            titles.add(title.getText().toString());
        }
        return titles;
    }

    @Test
    public void shelvesLayoutsSortAndSeries() {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The shelf holds 4 items: the three seeded permits plus one more book whose title ends in
        // "Welcome", as the drag test shows.
        assertEquals(1, pager.getAdapter().getCount());
        LibraryMenuFragment menu = (LibraryMenuFragment) activity.getSupportFragmentManager().findFragmentByTag("LibraryMenu");
        // While no one is logged in, footer item 2 (purchase history) is disabled.
        assertFalse("purchase history needs a login", menu.getFooter().getItemView(2).isEnabled());
        assertEquals(4, books().getAdapter().getItemCount());
        assertNotNull(books().getLayoutManager());

        LibraryData data = LibraryData.get(activity);
        data.setSortTypeIndex(DB.SortType.Title.ordinal());
        idle();
        assertTrue(titles().get(0).endsWith("Apple 1"));
        // Apple 1 was the last of the three seeded permits to be added, and it also comes first
        // under Add sort.
        data.setSortTypeIndex(DB.SortType.Add.ordinal());
        idle();
        assertTrue(titles().get(0).endsWith("Apple 1"));

        // The layout menu item switches to list layout; only list rows contain R.id.detail.
        shadowOf(activity).clickMenuItem(R.id.layout);
        idle();
        assertTrue(data.isListLayout());
        assertNotNull(books().getChildAt(0).findViewById(R.id.detail));

        // In title mode the two Sea books collapse into one entry, so 4 items become 3. Sorted by
        // title, entry 1 is the Sea series.
        data.setTitleMode(true);
        idle();
        assertEquals(3, books().getAdapter().getItemCount());
        data.setSortTypeIndex(DB.SortType.Title.ordinal());
        idle();
        // The returned titles are ignored; the call is made only to lay the list out so that
        // getChildAt(1) exists.
        titles();
        books().getChildAt(1).performClick();
        idle();
        Fragment series = activity.getSupportFragmentManager().findFragmentByTag(ShelfFragment.TAG_SERIES);
        assertNotNull(series);
        // The series fragment lists both Sea books.
        assertEquals(2, ((RecyclerView) series.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void shelfSelectionAddsRenamesDeletesAndPicks() throws Exception {
        long main = DB.getShelves(false).get(0).getId();
        ShelfSelectActivity select = Robolectric.buildActivity(ShelfSelectActivity.class,
                ShelfSelectActivity.createIntent(activity, main, true, false)).setup().get();
        // The private swipe callback is taken by reflection so that swipes can be driven by
        // calling onSwiped directly. With only the main shelf, swiping is disabled even in edit
        // mode.
        java.lang.reflect.Field callbackField = ShelfSelectActivity.class.getDeclaredField("simpleCallback");
        callbackField.setAccessible(true);
        androidx.recyclerview.widget.ItemTouchHelper.Callback swipe = (androidx.recyclerview.widget.ItemTouchHelper.Callback) callbackField.get(select);
        select.setEditMode(true);
        assertFalse("the last shelf stays", swipe.isItemViewSwipeEnabled());
        select.setEditMode(false);

        // The fab opens a name dialog. Its positive button stays disabled while the text is empty.
        select.findViewById(R.id.fab).performClick();
        idle();
        com.afollestad.materialdialogs.MaterialDialog input =
                (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View add = input.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE);
        input.getInputEditText().setText("");
        assertFalse(add.isEnabled());
        input.getInputEditText().setText("Comics");
        int logged = FirebaseAnalytics.getInstance(select).getEvents().size();
        add.performClick();
        idle();
        assertEquals("Comics", DB.getShelves(false).get(1).name);
        // Adding a shelf logs exactly one analytics event, and the new shelf takes index 1.
        assertEquals(logged + 1, FirebaseAnalytics.getInstance(select).getEvents().size());

        RecyclerView shelves = select.findViewById(R.id.recyclerView);
        // Measured and laid out by hand so that the shelf rows exist as children. Clicking row 1
        // in edit mode opens the rename dialog.
        shelves.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        shelves.layout(0, 0, 480, 800);
        shadowOf(select).clickMenuItem(R.id.edit);
        idle();
        shelves.getChildAt(1).performClick();
        idle();
        com.afollestad.materialdialogs.MaterialDialog rename =
                (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        rename.getInputEditText().setText("Manga");
        rename.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("Manga", DB.getShelves(false).get(1).name);
        // With two shelves, swiping becomes possible. Swiping row 0 and answering NEGATIVE leaves
        // both shelves in place.
        assertTrue(swipe.isItemViewSwipeEnabled());
        swipe.onSwiped(shelves.findViewHolderForAdapterPosition(0), androidx.recyclerview.widget.ItemTouchHelper.LEFT);
        idle();
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE).performClick();
        idle();
        assertEquals(2, DB.getShelves(false).size());
        select.findViewById(R.id.fab).performClick();
        idle();
        com.afollestad.materialdialogs.MaterialDialog third =
                (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        third.getInputEditText().setText("Empty");
        third.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        idle();
        // The adapter gained a row, so the list is laid out again before the view holder at
        // position 2 is looked up.
        shelves.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        shelves.layout(0, 0, 480, 800);
        // Swiping away the newly added "Empty" shelf brings the count back to 2, with no dialog
        // answered by the test.
        swipe.onSwiped(shelves.findViewHolderForAdapterPosition(2), androidx.recyclerview.widget.ItemTouchHelper.LEFT);
        idle();
        assertEquals(2, DB.getShelves(false).size());
        // Outside edit mode a row click picks the shelf: the activity finishes with that shelf's
        // id in NAME_SHELF_ID.
        select.setEditMode(false);
        shelves.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        shelves.layout(0, 0, 480, 800);
        shelves.getChildAt(1).performClick();
        assertTrue(select.isFinishing());
        assertEquals(DB.getShelves(false).get(1).getId(),
                shadowOf(select).getResultIntent().getLongExtra(ShelfSelectActivity.NAME_SHELF_ID, 0));
    }

    /**
     * Clicks one keypad button per character, looking up the button id by its name. For example,
     * '3' gives '3' - '0' = 3, so "three" and then button_three. Any character other than '0'-'9'
     * indexes outside the names array and throws.
     */
    private static void enter(android.app.Dialog dialog, String code) {
        for (char digit : code.toCharArray()) {
            String[] names = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};
            int id = dialog.getContext().getResources().getIdentifier("button_" + names[digit - '0'], "id", dialog.getContext().getPackageName());
            dialog.findViewById(id).performClick();
        }
    }

    @Test
    public void secretModeNeedsANewPasscodeThenUnlocksAndFailsAfterThreeTries() {
        // One-element arrays let the lambdas write flags that the test can read back.
        boolean[] unlocked = {false};
        boolean[] failed = {false};
        new PasscodeLocker(activity).onUnlockHandler(() -> unlocked[0] = true).show();
        idle();
        // With no passcode stored yet, 1234 is entered twice to set and confirm it, and only then
        // does the unlock handler run.
        enter(org.robolectric.shadows.ShadowDialog.getLatestDialog(), "1234");
        idle();
        enter(org.robolectric.shadows.ShadowDialog.getLatestDialog(), "1234");
        idle();
        assertTrue(unlocked[0]);

        unlocked[0] = false;
        new PasscodeLocker(activity).onUnlockHandler(() -> unlocked[0] = true).onFailHandler(() -> failed[0] = true).show();
        idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The same dialog takes three wrong codes. The fail handler runs only after the third, and
        // the unlock handler never runs.
        enter(dialog, "0000");
        enter(dialog, "1111");
        assertFalse(failed[0]);
        enter(dialog, "2222");
        assertTrue(failed[0]);
        assertFalse(unlocked[0]);

        new PasscodeLocker(activity).onUnlockHandler(() -> unlocked[0] = true).show();
        idle();
        // A new locker accepts the 1234 set earlier.
        enter(org.robolectric.shadows.ShadowDialog.getLatestDialog(), "1234");
        assertTrue(unlocked[0]);
    }

    @Test
    public void purchaseHistoryListsFiltersAndHidesSecretBooks() throws Exception {
        // Logging in as a new account makes the library's last shelf the first shelf.
        StoreServerSupport.await(MDCMSClient.getInstance(activity).login(server.issueAssertion("acct-h")));
        idle();
        assertEquals("a new user's library opens at its first shelf", DB.getShelves(false).get(0).getId(),
                new LibraryPreferences(activity).getLastShelfId());
        // Both permits exist on the server with one-byte content and are granted to the account.
        // Locally only Lake is added, and it is put on the secret shelf by the true argument to
        // addToShelf.
        server.addPermit(permit("s3", "r1", "t5", "River", "River 1"), new byte[] {1});
        server.addPermit(permit("s3", "r2", "t6", "Lake", "Lake 1"), new byte[] {1});
        server.grantPermit("acct-h", "s3", "r1");
        server.grantPermit("acct-h", "s3", "r2");
        DB.addPermit(permit("s3", "r2", "t6", "Lake", "Lake 1"));
        DB.addToShelf(new long[] {shelfBookOf("s3/r2")}, true);

        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                new Intent(activity, PurchaseHistoryActivity.class).putExtra("secret_mode", false)).setup().get();
        ListView list = history.findViewById(android.R.id.list);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Without secret mode the history hides Lake, leaving only r1.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("r1", ((MDCMSPermit) list.getAdapter().getItem(0)).permit_id);

        PurchaseHistoryActivity secret = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                new Intent(activity, PurchaseHistoryActivity.class).putExtra("secret_mode", true)).setup().get();
        ListView all = secret.findViewById(android.R.id.list);
        // Secret mode lists both permits. Typing "Lake" into the search field narrows the list to
        // r2.
        until(() -> all.getAdapter() != null && all.getAdapter().getCount() == 2);
        ((android.widget.EditText) secret.findViewById(R.id.searchField)).setText("Lake");
        idle();
        assertEquals(1, all.getAdapter().getCount());
        assertEquals("r2", ((MDCMSPermit) all.getAdapter().getItem(0)).permit_id);

        all.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        all.layout(0, 0, 480, 800);
        // The row is laid out so its download button can be clicked. The wait ends once the file
        // exists and both the download button and the progress view are gone.
        View row = all.getChildAt(0);
        row.findViewById(R.id.download).performClick();
        until(() -> jp.velvaro.mdviewer.main.AppFile.getContentFile("s3/r2").isFile()
                && row.findViewById(R.id.download).getVisibility() == View.GONE
                && row.findViewById(R.id.progress).getVisibility() == View.GONE);
        // Clicking a row whose content is downloaded starts ViewerActivity.
        all.performItemClick(row, 0, 0);
        until(() -> shadowOf(secret).peekNextStartedActivity() != null);
        assertEquals(ViewerActivity.class.getName(), shadowOf(secret).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchaseHistoryRowStopsItsDownload() throws Exception {
        StoreServerSupport.await(MDCMSClient.getInstance(activity).login(server.issueAssertion("acct-s")));
        // 128 << 20 is 134,217,728 bytes (128 MiB), large enough that the download is still
        // running when stop is pressed.
        server.addPermit(permit("s4", "big", "t7", "Ocean", "Ocean 1"), new byte[128 << 20]);
        server.grantPermit("acct-s", "s4", "big");
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                new Intent(activity, PurchaseHistoryActivity.class)).setup().get();
        ListView list = history.findViewById(android.R.id.list);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        row.findViewById(R.id.download).performClick();
        // Polls for at most 10 s, running the main looper and sleeping 2 ms each round, until the
        // row shows its stop button.
        long end = System.currentTimeMillis() + 10000;
        while (row.findViewById(R.id.stop).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        // The task is looked up by the book id "s4/big" before stopping, so its status can still
        // be checked afterward.
        jp.unizon.contentsdownloader.ContentDownloadTask task = jp.unizon.contentsdownloader.ContentsDownloader.getInstance().getTask("s4/big");
        row.findViewById(R.id.stop).performClick();
        until(() -> task.getStatus() == jp.unizon.contentsdownloader.DLStatus.Cancelled
                && row.findViewById(R.id.download).getVisibility() == View.VISIBLE);
        // A cancelled download leaves no content file, and the row shows its download button
        // again.
        assertFalse(jp.velvaro.mdviewer.main.AppFile.getContentFile("s4/big").exists());
    }

    /**
     * Returns the shelf-book row _id (not a user book id) for the given book on the first shelf,
     * in default order. Returns 0 when the book is absent. The cursor is closed on every path.
     */
    private static long shelfBookOf(String bookId) {
        android.database.Cursor cursor = DB.sortedShelfBooks(DB.getShelves(false).get(0).getId(), DB.SortType.Default).query();
        try {
            while (cursor.moveToNext()) {
                if (bookId.equals(cursor.getString(cursor.getColumnIndex("book_id")))) {
                    return cursor.getLong(cursor.getColumnIndex("_id"));
                }
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Answers the latest dialog and idles so that any follow-up dialog is showing before the next
     * call.
     */
    private static void press(com.afollestad.materialdialogs.DialogAction action) {
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(action).performClick();
        idle();
    }

    @Test
    public void editLocksIntoTheSecretShelfAndDeletesWithAndWithoutCover() {
        long sea1 = shelfBookOf("s1/p1");
        // The first POSITIVE confirms the move, and the dialog that follows must report the move
        // to the secret shelf before it is dismissed.
        new LibrarySequence(activity).reverseBooks(false, true, new long[] {sea1});
        idle();
        press(com.afollestad.materialdialogs.DialogAction.POSITIVE);
        com.afollestad.materialdialogs.MaterialDialog moved =
                (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.title_moved_book), moved.getTitleView().getText().toString());
        assertEquals(activity.getString(R.string.message_moved_book_to_shelf_with_hint, activity.getString(R.string.secret_shelf)),
                moved.getContentView().getText().toString());
        press(com.afollestad.materialdialogs.DialogAction.POSITIVE);
        assertEquals("s1/p1", DB.getBooks().get(0).bookId);

        // The file path is taken before deleting so it can be checked afterward.
        long sea2 = shelfBookOf("s1/p2");
        java.io.File file = jp.velvaro.mdviewer.main.AppFile.getContentFile("s1/p2");
        new LibrarySequence(activity).deleteBooks(false, new long[] {sea2});
        idle();
        // Answering POSITIVE to both dialogs deletes the content file but keeps the user book
        // record.
        press(com.afollestad.materialdialogs.DialogAction.POSITIVE);
        press(com.afollestad.materialdialogs.DialogAction.POSITIVE);
        assertNotNull(DB.getUserBook("s1/p2"));
        assertFalse(file.exists());

        new LibrarySequence(activity).deleteBooks(false, new long[] {sea2});
        idle();
        // Answering NEGATIVE and then POSITIVE removes the user book record itself.
        press(com.afollestad.materialdialogs.DialogAction.NEGATIVE);
        press(com.afollestad.materialdialogs.DialogAction.POSITIVE);
        assertEquals(null, DB.getUserBook("s1/p2"));
    }

    @Test
    public void editSelectsOneAndAllAndMovesThemToAnotherShelf() throws Exception {
        // The id from DB.getShelf(false) is the move target.
        long other = DB.getShelf(false).getId();
        LibraryData data = LibraryData.get(activity);
        shadowOf(activity).clickMenuItem(R.id.edit);
        idle();
        ShelfFragment shelf = shelf();
        // Edit mode starts an action mode held in a private field. It begins with one book
        // selected, and select-all raises the count to 4.
        java.lang.reflect.Field field = ShelfFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        androidx.appcompat.view.ActionMode mode = (androidx.appcompat.view.ActionMode) field.get(shelf);
        assertTrue(data.actionMode);
        assertEquals(activity.getString(R.string.selected, 1), mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.selection_all, 0);
        idle();
        assertEquals(activity.getString(R.string.selected, 4), mode.getTitle().toString());

        mode.getMenu().performIdentifierAction(R.id.move, 0);
        // Move starts ShelfSelectActivity. Its result is delivered straight to onActivityResult
        // with the target shelf id, after which all 4 books are on that shelf.
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShelfSelectActivity.class.getName(), select.getComponent().getClassName());
        shelf.onActivityResult(0, android.app.Activity.RESULT_OK,
                new Intent().putExtra(ShelfSelectActivity.NAME_SHELF_ID, other));
        idle();
        assertEquals(4, DB.sortedShelfBooks(other, DB.SortType.Default).query().getCount());
    }

    @Test
    public void dragReordersTheShelfInDefaultSort() {
        LibraryData data = LibraryData.get(activity);
        // In default sort the Welcome book is at position 3. Moving it from 3 to 0 puts it first.
        assertTrue(titles().get(3).endsWith("Welcome"));
        android.database.Cursor cursor = ((ShelfBookAdapter) books().getAdapter()).getCursor();
        cursor.moveToPosition(3);
        data.moveBookPosition(cursor, cursor.getLong(cursor.getColumnIndex("_id")), 3, 0, false);
        idle();
        assertTrue(titles().get(0).endsWith("Welcome"));
    }

    @Test
    public void tappingABookOpensItInTheViewer() {
        // Lays the list out so that the fourth row exists before it is clicked.
        titles();
        books().getChildAt(3).performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void openingABookNotDownloadedDownloadsItWithTheDialogFirst() throws Exception {
        MDCMSClient client = MDCMSClient.getInstance(activity);
        StoreServerSupport.await(client.login(server.issueAssertion("acct-d")));
        MDCMSPermit moon = permit("s2", "q2", "t9", "Moon", "Moon 2");
        // The server serves a fixed-layout test book for q2. getNextStartedActivity() clears any
        // intent already queued, so the later check sees only the one this event causes.
        server.addPermit(moon, jp.velvaro.mdbooks.viewer.TestBooks.fixedLayout("ltr"));
        server.grantPermit("acct-d", "s2", "q2");
        long userBookId = DB.addPermit(moon).getId();
        idle();
        shadowOf(activity).getNextStartedActivity();

        jp.velvaro.mdviewer.app.AppBus.postEvent(new BookSelectEvent(activity, userBookId, "s2/q2"));
        until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Opening the book downloads it behind a dialog, then starts the viewer with the file
        // saved and the key bytes stored on the user book's right.
        assertEquals(ViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(jp.velvaro.mdviewer.main.AppFile.getContentFile("s2/q2").isFile());
        assertNotNull(DB.getUserBook("s2/q2").getRight().getKeyBytes());
    }

    @Test
    public void closingTheDownloadDialogStopsTheDownload() throws Exception {
        StoreServerSupport.await(MDCMSClient.getInstance(activity).login(server.issueAssertion("acct-c")));
        MDCMSPermit big = permit("s2", "q3", "t9", "Moon", "Moon 3");
        server.addPermit(big, new byte[128 << 20]);
        server.grantPermit("acct-c", "s2", "q3");
        long userBookId = DB.addPermit(big).getId();
        idle();
        shadowOf(activity).getNextStartedActivity();

        jp.velvaro.mdviewer.app.AppBus.postEvent(new BookSelectEvent(activity, userBookId, "s2/q3"));
        // Waits at most 10 s for the downloader to register a task for "s2/q3".
        long end = System.currentTimeMillis() + 10000;
        while (jp.unizon.contentsdownloader.ContentsDownloader.getInstance().getTask("s2/q3") == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        jp.unizon.contentsdownloader.ContentDownloadTask task = jp.unizon.contentsdownloader.ContentsDownloader.getInstance().getTask("s2/q3");
        // Dismissing the download dialog cancels the task. The 500 ms sleep and the idle let any
        // late callbacks run before checking that no file remains and that no viewer was started.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        until(() -> task.getStatus() == jp.unizon.contentsdownloader.DLStatus.Cancelled);
        Thread.sleep(500);
        idle();
        assertFalse(jp.velvaro.mdviewer.main.AppFile.getContentFile("s2/q3").exists());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pullToRefreshSyncsPurchasesAndStops() throws Exception {
        MDCMSClient client = MDCMSClient.getInstance(activity);
        StoreServerSupport.await(client.login(server.issueAssertion("acct-l")));
        server.addPermit(permit("s2", "q1", "t9", "Moon", "Moon 1"), new byte[] {1});
        server.grantPermit("acct-l", "s2", "q1");
        idle();
        SwipeRefreshLayout refresh = shelf().getView().findViewById(R.id.refresh);
        refresh.setRefreshing(true);
        // The private refresh listener is called directly in place of a pull gesture. The refresh
        // ends once the granted purchase has been synced into the local database.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        until(() -> !refresh.isRefreshing());
        assertNotNull(DB.getUserBook("s2/q1"));
    }
}
