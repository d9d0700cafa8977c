/*
 * Runs the book viewer activity under Robolectric on books written straight into the database and
 * the content folder. Each test then drives it as a user would, with clicks, taps, drags, seek bar
 * changes and panel lists. The checks cover the page index, panels, dialogs, stored bookmarks and
 * highlights, and which volume opens next. book() creates the stored book, and open() starts the
 * viewer and waits until its fragment is ready, filling the controller, activity and viewer fields
 * that the tests use. The view-tree helpers search depth first for a list, grid, text or link
 * rectangle. touch(), tap() and click() send raw touch events, and most steps then idle the main
 * looper so posted work runs.
 */
package jp.velvaro.mdviewer.viewer;

import static jp.velvaro.mdcms.StoreServerSupport.permit;
import static jp.velvaro.mdcms.StoreServerSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import jp.velvaro.mdbooks.viewer.TestBooks;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdbooks.viewer.fragment.ViewerFragment;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.Databases;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppFile;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    /**
     * Set by open() or by a test that builds the activity itself. Keeping it lets a test pause,
     * stop and destroy the activity before reopening the book.
     */
    private org.robolectric.android.controller.ActivityController<ViewerActivity> controller;
    private ViewerActivity activity;
    private ViewerFragment viewer;

    @Before
    public void setUp() throws Exception {
        // The profile and the database persist across tests, so both are reset before each one.
        jp.velvaro.mdcms.MDCMSProfile.getInstance(RuntimeEnvironment.getApplication()).reset();
        Databases.fresh(null);
    }

    private static void idle() {
        // Advances the main looper by 300 ms so work posted by a click runs before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }


    /** A downloaded book in the database, its file written as the downloader leaves it. */
    private static UserBook book(String permitId, byte[] file) throws Exception {
        // All test books share service sv and title t1, so the content path is always sv/ followed
        // by the permit id.
        MDCMSPermit permit = permit("sv", permitId, "t1", "Sea", "Sea " + permitId);
        UserBook userBook = DB.addPermit(permit);
        // Adds a right row with both values null, so getRight() returns a record for the book.
        DB.addRight(null, null, userBook);
        File content = AppFile.getContentFile("sv/" + permitId);
        // Writes the book bytes at the content path the viewer reads for this book id.
        TestBooks.write(content.getParentFile(), content.getName(), file);
        return userBook;
    }

    private void open(UserBook userBook, Bundle extras) throws InterruptedException {
        Intent intent = ViewerActivity.createIntent(RuntimeEnvironment.getApplication(), new AppBook(userBook), extras);
        controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        activity = controller.get();
        viewer = (ViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("viewer");
        // Waits for a ready viewer with at least one page, then idles so the first page settles.
        until(() -> viewer.isReady() && viewer.getTotalPageCount() > 0);
        idle();
    }

    /** Taps the page at the given fraction of the viewer's width. */
    private void tap(float xFraction) {
        View page = viewer.getView().findViewWithTag("imageView");
        // x is a fraction of the page width; for example, 0.05 on a 1000-pixel page gives 50. y is
        // fixed at 50.
        float x = page.getWidth() * xFraction;
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 50, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 50, 0));
        // A full second of looper time lets work started by the tap, such as a page turn,
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void opensAtTheFirstPageWithTheTitleAndCloses() throws Exception {
        open(book("p1", TestBooks.fixedLayout("ltr")), null);
        // The fixed-layout test book has 4 pages and opens at index 0.
        assertEquals(4, viewer.getTotalPageCount());
        assertEquals(0, viewer.getPageIndex());
        // The header title joins the permit's two name fields with a space.
        assertEquals("Sea Sea p1", ((TextView) activity.findViewById(R.id.viewer_header_title)).getText().toString());
        // Clicking this header control finishes the activity.
        activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.q).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBookWithoutARightRecordOpens() throws Exception {
        UserBook userBook = book("p0", TestBooks.fixedLayout("ltr"));
        // Deleting the right row leaves the book and its file in place, and the viewer still opens
        // all 4 pages.
        userBook.getRight().delete();
        open(userBook, null);
        assertEquals(4, viewer.getTotalPageCount());
    }

    @Test
    public void pageTurnsSeekBarContentsJumpAndBack() throws Exception {
        open(book("p2", TestBooks.fixedLayout("ltr")), null);
        SeekBar seekBar = activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.z);
        // Each drag goes as far as the pages loaded so far.
        until(() -> {
            // Progress 3 is the last page, index 3 of 4.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return viewer.getPageIndex() == 3;
        });
        // A tap near the left edge of this left-to-right book goes back one page, from 3 to 2.
        tap(0.05f);
        until(() -> viewer.getPageIndex() == 2);

        activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.v).performClick();
        idle();
        ListView contents = findList(viewer.getView());
        // Opens the contents panel; the test book's table of contents has two entries.
        assertEquals(2, contents.getAdapter().getCount());
        // Picking the first entry jumps to page 0 and enables the back control. A single click on
        // it uses the jump and disables it again.
        contents.performItemClick(null, 0, 0);
        until(() -> viewer.getPageIndex() == 0);
        View back = activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.o);
        assertTrue(back.isEnabled());
        back.performClick();
        assertFalse(back.isEnabled());
    }

    private static ListView findList(View view) {
        // isShown() skips lists in hidden panels, so this returns the first list the user can see,
        // searching depth first. It returns null when none is shown.
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void bookmarkToggleIsSavedAndListed() throws Exception {
        UserBook userBook = book("p3", TestBooks.fixedLayout("ltr"));
        open(userBook, null);
        // Each click toggles a bookmark on the current page. The count leaves out the last-page
        // record that is stored alongside the bookmarks.
        activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.p).performClick();
        idle();
        assertEquals(1, userBook.getBookmarks().stream().filter(b -> !b.isLastPage).count());
        activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.p).performClick();
        idle();
        assertEquals(0, userBook.getBookmarks().stream().filter(b -> !b.isLastPage).count());
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly, and only on shown views, searching depth first; returns
        // null when no view matches.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The viewer as drawn now, at screen size. */
    private android.graphics.Bitmap draw() {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because Bitmap.createBitmap throws for a zero
        // width or height.
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // Drawing throws if a page view still holds a recycled bitmap, which is why the spread
        // test draws after each step.
        root.draw(new android.graphics.Canvas(screen));
        return screen;
    }

    /**
     * Native graphics mode gives real pixels, which the color checks below read.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void rightToLeftSpreadAfterSinglePagesAndReopeningDrawWithoutRecycledBitmaps() throws Exception {
        // The landscape qualifier makes the screen wide enough to show a spread.
        RuntimeEnvironment.setQualifiers("+land");
        UserBook userBook = book("p10", TestBooks.fixedLayout("rtl"));
        open(userBook, null);
        SeekBar seekBar = activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.z);
        // Visits pages 1 and 2 one at a time and draws each, so single pages have been rendered
        // before spreads are switched on.
        for (int page = 1; page <= 2; page++) {
            final int target = page;
            until(() -> {
                shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, target, true);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                return viewer.getPageIndex() == target;
            });
            draw();
        }
        // Spreads on, off and on again.
        android.graphics.Bitmap screen = null;
        for (int click = 0; click < 3; click++) {
            activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.A).performClick();
            idle();
            screen = draw();
        }
        int middle = screen.getHeight() / 2;
        // Pages 1 (green) and 2 (blue) side by side, the first on the right.
        assertEquals(android.graphics.Color.BLUE, screen.getPixel(screen.getWidth() / 2 - 20, middle));
        assertEquals(android.graphics.Color.GREEN, screen.getPixel(screen.getWidth() / 2 + 20, middle));
        // Remembers the page index so it can be compared after reopening.
        long page = viewer.getPageIndex();

        activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.q).performClick();
        // Takes the activity through pause, stop and destroy. The same book is then reopened, must
        // return to the stored page, and is drawn once more.
        controller.pause().stop().destroy();
        open(userBook, null);
        assertEquals(page, viewer.getPageIndex());
        draw();
    }

    @Test
    public void pagesReadyWhileTheViewerIsPausedAreAddedToItOnResume() throws Exception {
        Intent intent = ViewerActivity.createIntent(RuntimeEnvironment.getApplication(), new AppBook(book("p11", TestBooks.fixedLayout("ltr"))), null);
        // Pauses right after setup, so the pages finish loading while the viewer is not resumed.
        controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup().pause();
        viewer = (ViewerFragment) controller.get().getSupportFragmentManager().findFragmentByTag("viewer");
        until(() -> viewer.getTotalPageCount() > 0);
        controller.resume();
        idle();
        // On resume, the pages that became ready are added as the child fragment tagged page.
        assertNotNull(viewer.getChildFragmentManager().findFragmentByTag("page"));
    }

    @Test
    public void reopenResumesAtTheLastPageWithTheSnackbar() throws Exception {
        UserBook userBook = book("p6", TestBooks.fixedLayout("ltr"));
        // Stores page index 2 as the last page read before the book is opened.
        new ViewerStorage(userBook).setLastPage(jp.velvaro.mdbooks.viewer.model.BasePageLocator.builder().pageIndex(2L).build());
        open(userBook, null);
        assertEquals(2, viewer.getPageIndex());
        // The snackbar offers a jump to the cover and names the resume page one-based, so index 2
        // is shown as 3.
        View cover = find(activity.getWindow().getDecorView(), "表紙へ");
        assertNotNull(find(activity.getWindow().getDecorView(), "3 ページから"));
        cover.performClick();
        until(() -> viewer.getPageIndex() == 0);
    }

    @Test
    public void endOfBookSheetOpensTheNextVolume() throws Exception {
        UserBook first = book("p7", TestBooks.fixedLayout("ltr"));
        UserBook second = book("p8", TestBooks.fixedLayout("ltr"));
        jp.velvaro.mdviewer.data.model.Book volume = second.getBook();
        // Sets the second book's row to 2 before opening the first, so that the sheet below can
        // offer it as the next volume.
        com.raizlabs.android.dbflow.sql.language.SQLite.update(jp.velvaro.mdviewer.data.model.Book.class)
                .set(jp.velvaro.mdviewer.data.model.Book_Table.row.eq(2))
                .where(jp.velvaro.mdviewer.data.model.Book_Table.bookId.eq(volume.bookId)).execute();
        open(first, null);
        // Reports that the reader went past the last page, which brings up the bottom sheet.
        activity.onOverEndPage(true);
        idle();
        com.google.android.material.bottomsheet.BottomSheetDialog sheet =
                (com.google.android.material.bottomsheet.BottomSheetDialog) ShadowDialog.getLatestDialog();
        ListView items = sheet.findViewById(R.id.listViewBottomSheet);
        // The sheet has four entries, with open-next at index 2; clicking it starts a viewer for
        // sv/p8.
        assertEquals(4, items.getAdapter().getCount());
        assertEquals(activity.getString(R.string.open_next_book), items.getAdapter().getItem(2));
        items.performItemClick(null, 2, 2);
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("sv/p8", ((ViewerBook) next.getSerializableExtra("book")).getPath());
    }

    @Test
    public void bookmarkPanelListsOpensAndDeletes() throws Exception {
        UserBook userBook = book("p9", TestBooks.fixedLayout("ltr"));
        open(userBook, null);
        // Bookmarks page 0 before moving to page 3, so the single grid entry leads back to page 0.
        activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.p).performClick();
        SeekBar seekBar = activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.z);
        until(() -> {
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return viewer.getPageIndex() == 3;
        });
        activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.v).performClick();
        idle();
        find(viewer.getView(), activity.getString(R.string.navigation_bookmarks)).performClick();
        idle();
        android.widget.GridView grid = findGrid(viewer.getView());
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        until(() -> viewer.getPageIndex() == 0);

        activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.v).performClick();
        idle();
        find(viewer.getView(), activity.getString(R.string.navigation_bookmarks)).performClick();
        idle();
        grid = findGrid(viewer.getView());
        // A long press on the only bookmark asks for confirmation, and the positive button deletes
        // it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(0, userBook.getBookmarks().stream().filter(b -> !b.isLastPage).count());
    }

    private static android.widget.GridView findGrid(View view) {
        // Like findList: returns the first shown grid, searching depth first, or null.
        if (view instanceof android.widget.GridView && view.isShown()) {
            return (android.widget.GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.GridView grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    /** Touches the view 20 pixels from its left at the given heights in turn: a tap for one, a drag for more. */
    private static void touch(View view, float... ys) {
        // For example, touch(v, 300, 250, 150) sends DOWN at y 300, MOVE at 250 and 150 at +10 and
        // +20 ms, and UP at 150 at +30 ms, which is an upward drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, 20, ys[i], 0));
        }
        // UP repeats the last height, so a single value produces a tap in place.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * ys.length, MotionEvent.ACTION_UP, 20, ys[ys.length - 1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void webtoonShowsVerticalPagesWithSeekBarAndVolumeButtons() throws Exception {
        UserBook first = book("w1", TestBooks.webtoon());
        UserBook second = book("w2", TestBooks.webtoon());
        // Makes w2 the volume after w1, in the same way as the end-of-book test.
        com.raizlabs.android.dbflow.sql.language.SQLite.update(jp.velvaro.mdviewer.data.model.Book.class)
                .set(jp.velvaro.mdviewer.data.model.Book_Table.row.eq(2))
                .where(jp.velvaro.mdviewer.data.model.Book_Table.bookId.eq("sv/w2")).execute();
        open(first, null);
        assertEquals(jp.velvaro.mdbooks.viewer.fragment.Viewer.ContentType.WEBTOON, viewer.getContentType());
        assertEquals(3, viewer.getTotalPageCount());
        // As the first volume with a following one, it has next enabled and previous disabled.
        assertTrue(activity.findViewById(R.id.next_button).isEnabled());
        assertFalse(activity.findViewById(R.id.prev_button).isEnabled());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The maximum is the last page index: 3 pages minus 1.
        assertEquals(2, seekBar.getMax());
        assertFalse(seekBar.isShown());
        // The seek bar stays hidden until a tap on the screen shows it.
        touch(activity.getWindow().getDecorView(), 200);
        assertTrue(seekBar.isShown());
        until(() -> {
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return viewer.getPageIndex() == 2;
        });

        // The webtoon child fragment's view holds the vertical strip. Scrolling it by a large
        // amount moves toward the bottom, and an upward drag there opens the next volume.
        View strips = viewer.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof jp.velvaro.mdbooks.viewer.webtoon.WebtoonFragment).findFirst().get().getView();
        strips.scrollBy(0, 100000);
        touch(activity.getWindow().getDecorView(), 300, 250, 150);
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("sv/w2", ((ViewerBook) shadowOf(activity).getNextStartedActivity().getSerializableExtra("book")).getPath());

        // getNextStartedActivity above removed the first intent, so this wait looks for a new one
        // started by the next button.
        activity.findViewById(R.id.next_button).performClick();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("sv/w2", ((ViewerBook) shadowOf(activity).getNextStartedActivity().getSerializableExtra("book")).getPath());
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        // A fresh server with no permit x1 added, which this test expects to make the content
        // download fail.
        jp.velvaro.mdcms.StoreServerSupport.restartServer();
        MDCMSPermit permit = permit("sv", "x1", "t1", "Sea", "Sea x1");
        UserBook userBook = DB.addPermit(permit);
        DB.addRight(null, null, userBook);
        // Starts the download directly through the downloader, using the same id and content file
        // that the viewer uses.
        jp.unizon.contentsdownloader.ContentDownloadTask task = jp.unizon.contentsdownloader.ContentsDownloader.getInstance()
                .download("sv/x1", jp.velvaro.mdviewer.BuildConfig.MDCMS_URL + "/books/sv/x1", AppFile.getContentFile("sv/x1"));
        Intent intent = ViewerActivity.createIntent(RuntimeEnvironment.getApplication(), new AppBook(userBook), null);
        activity = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        // Waits for both the failed status and a dialog; that dialog's positive button reads
        // retry.
        until(() -> task.getStatus() == jp.unizon.contentsdownloader.DLStatus.Fail && ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.retry), dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The retried download fails again and the retry is offered again.
        until(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // The same task object still reports failure after the retry.
        assertEquals(jp.unizon.contentsdownloader.DLStatus.Fail, task.getStatus());
    }

    private static void rects(View view, java.util.List<jp.velvaro.mdbooks.viewer.omf.PageClickableMapRectView> found) {
        // Collects every link rectangle view in the tree, depth first, whether shown or not.
        if (view instanceof jp.velvaro.mdbooks.viewer.omf.PageClickableMapRectView) {
            found.add((jp.velvaro.mdbooks.viewer.omf.PageClickableMapRectView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rects(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private jp.velvaro.mdbooks.viewer.omf.PageClickableMapRectView link(String href) {
        java.util.List<jp.velvaro.mdbooks.viewer.omf.PageClickableMapRectView> found = new java.util.ArrayList<>();
        rects(viewer.getView(), found);
        // Returns the first rectangle whose href equals the given one exactly, or null.
        return found.stream().filter(rect -> href.equals(rect.rect.href)).findFirst().orElse(null);
    }

    private static void click(View view) {
        long now = SystemClock.uptimeMillis();
        // Sends down and up at (1, 1) inside the view, 50 ms apart, without idling the looper;
        // callers idle or wait themselves.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void inBookLinkGoesToItsPageAndWebLinkAsksFirst() throws Exception {
        open(book("pa", TestBooks.fixedLayout("ltr")), null);
        // Waits until the in-book link's rectangle exists, meaning the page that holds the links
        // has been laid out.
        until(() -> link("p-003.xhtml") != null);
        // A web link asks for confirmation first, and the positive button starts a view intent for
        // the address.
        click(link("https://example.org/"));
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/", web.getDataString());

        // p-003.xhtml is the third page, index 2.
        click(link("p-003.xhtml"));
        until(() -> viewer.getPageIndex() == 2);
    }

    @Test
    public void highlightsPanelListsStoredHighlightsAndDeletesOne() throws Exception {
        UserBook userBook = book("pb", TestBooks.fixedLayout("ltr"));
        // Stores a highlight on page p-002 before opening; the highlights panel lists it by its
        // text.
        new ViewerStorage(userBook).addHighlight(jp.velvaro.mdbooks.viewer.model.BaseHighlight.builder()
                .id("h1").pageId("p-002").text("A passage").build());
        open(userBook, null);
        activity.findViewById(jp.velvaro.mdbooks.viewer.R.id.v).performClick();
        idle();
        find(viewer.getView(), activity.getString(R.string.navigation_highlights)).performClick();
        idle();
        ListView list = findList(viewer.getView());
        assertEquals("A passage", list.getAdapter().getItem(0));
        // A long press followed by confirmation removes the row from the list and from the stored
        // highlights.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(userBook.getHighlights().isEmpty());
    }

    @Test
    public void timeOverOffersTheTicketListAndClosesWhenNoneIsChosen() throws Exception {
        open(book("p5", TestBooks.fixedLayout("ltr")), null);
        // A consumer with zero time left reaches time over at once and shows the time-over dialog.
        TimeConsumer consumer = new TimeConsumer(0);
        consumer.start();
        until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        consumer.stop();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ticket_time_over), dialog.getTitleView().getText().toString());
        // With the profile reset in setUp, pressing the positive button ends with the activity
        // finishing.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reflowableBookShowsTheUnsupportedErrorAndCloses() throws Exception {
        // Reflowable content is refused: the error dialog's text carries code A006, and dismissing
        // it finishes the activity.
        UserBook userBook = book("p4", TestBooks.reflowable());
        Intent intent = ViewerActivity.createIntent(RuntimeEnvironment.getApplication(), new AppBook(userBook), null);
        activity = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        until(() -> ShadowDialog.getLatestDialog() != null);
        TextView content = ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_content);
        assertTrue(content.getText().toString().contains("A006"));
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(activity.isFinishing());
    }
}
