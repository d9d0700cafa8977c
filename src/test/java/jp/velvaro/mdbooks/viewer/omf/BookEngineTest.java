/*
 * Runs the TestBooks packages through the reader, the viewer factory and the page viewer fragments
 * under Robolectric. open writes a package, encrypted when a key is given, to a temporary file and
 * lets the factory choose a viewer. show then attaches that fragment to an activity, opens it with
 * the reader and checks that parsing succeeded. Listener callbacks collect in the shared Events
 * object, and await drains the main looper while background work finishes.
 */
package jp.velvaro.mdbooks.viewer.omf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.TestBooks;
import jp.velvaro.mdbooks.viewer.exception.NotSupportedContentException;
import jp.velvaro.mdbooks.viewer.fragment.PageViewerFactory;
import jp.velvaro.mdbooks.viewer.fragment.PageViewerFragment;
import jp.velvaro.mdbooks.viewer.fragment.Viewer;
import jp.velvaro.mdbooks.viewer.graphics.BitmapDecoder;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;
import jp.velvaro.mdbooks.viewer.webtoon.WebtoonFragment;

@RunWith(RobolectricTestRunner.class)
public class BookEngineTest {
    /**
     * A fresh folder per test; open always writes to the file named book inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the viewer hears from a page viewer. */
    static class Events implements PageViewer.Listener {
        /**
         * Every page index reported, in order; tests read the last one.
         */
        final List<Long> pageIndexes = new ArrayList<>();
        /**
         * Every loading-state change, in order, so a test can check for exactly one.
         */
        final List<Boolean> loadingStates = new ArrayList<>();
        PageViewer.ParseResult result;
        Exception error;

        public void onLoadingStateChanged(boolean loading) { loadingStates.add(loading); }
        public void onPageChanged() { }
        public void onParseFinished(PageViewer.ParseResult result, Exception error) {
            this.result = result;
            // result is overwritten on each call, but a later call without an error keeps the
            // earlier error.
            this.error = error != null ? error : this.error;
        }
        public void onPageLink(int pageIndex, String href) { }
        public void onPageIndexChanged(long pageIndex) { pageIndexes.add(pageIndex); }
        public void onPageCountChanged(long pageCount, long totalPageCount) { }
        public void onOverEndPage(boolean scrollToRight) { }
        public void onPageTap(float x, float y) { }
        public void onPageDrag() { }
        public void onPageViewportChange(int[] ratio) { }
        public void onReady() { }
    }

    private final Events events = new Events();
    private ContentReader reader;

    /**
     * Polls for up to ten seconds, running queued main-thread tasks and sleeping 5 ms between
     * checks so background work can post its results; the last assertion fails the test on
     * timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens the package as the viewer does: the factory picks the viewer, which is shown and opened. */
    private Object[] open(byte[] book, byte[] key) throws Exception {
        // With a key, the package is stored AES-encrypted, and the same key goes to the reader.
        File file = TestBooks.write(folder.getRoot(), "book", key == null ? book : TestBooks.encrypt(book, key));
        reader = ContentReaderFactory.createReader(file.toURI(), key);
        // Slot 0 receives the chosen fragment and slot 1 the error; the callback can come later on
        // the main thread, hence the await.
        Object[] outcome = new Object[2];
        new PageViewerFactory().start(reader, Viewer.ContentType.UNKNOWN, (fragment, error) -> {
            outcome[0] = fragment;
            outcome[1] = error;
        });
        await(() -> outcome[0] != null || outcome[1] != null);
        return outcome;
    }

    private PageViewerFragment show(byte[] book, byte[] key) throws Exception {
        PageViewerFragment fragment = (PageViewerFragment) open(book, key)[0];
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // The listener is set before open, so the parse result is caught.
        fragment.setPageViewListener(events);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "page").commit();
        fragment.open(activity, reader, null, null);
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper is drained, parsing must have succeeded, or the test stops here.
        assertEquals(PageViewer.ParseResult.SUCCEEDED, events.result);
        return fragment;
    }

    private static PageLocator page(long index) {
        return BasePageLocator.builder().pageIndex(index).build();
    }

    @Test
    @Config(qualifiers = "land")
    public void fixedLayoutBookOpensWithSpreadsContentsImagesAndLinks() throws Exception {
        // A 16-byte key, so the package is AES-128 encrypted; the screen is landscape.
        PageFragment fragment = (PageFragment) show(TestBooks.fixedLayout("rtl"), "0123456789abcdef".getBytes());
        OmfParser parser = fragment.parser;
        assertEquals(4, fragment.getTotalPageCount());
        // Spine pages 1 and 2 face each other, so spread 1 holds both, in that order.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(parser.getSpread(1).get(0).getIndex(), parser.getSpread(1).get(1).getIndex()));
        assertEquals(2, parser.getPage(3).getNumber());
        assertTrue(fragment.isRightBinding());
        assertFalse(fragment.canMoveNext());

        List<PageLocator> contents = fragment.getPageLocators();
        // The hrefs p-001 and p-003#top resolve to pages 0 and 2, and the expected title leaves
        // out the ruby reading ch.
        assertEquals(Arrays.asList(0L, 2L), Arrays.asList(contents.get(0).getPageIndex(), contents.get(1).getPageIndex()));
        assertEquals(Arrays.asList("Cover", "Chapter 1"), Arrays.asList(contents.get(0).getText(), contents.get(1).getText()));

        // Link maps arrive in the background, so wait until page 0 has one.
        await(() -> parser.getPage(0).getClickableMap() != null);
        PageClickableMap links = parser.getPage(0).getClickableMap();
        // The xlink:href to p-003.xhtml becomes page index 2; the web link has no page, given as
        // -1, and keeps its href.
        assertEquals(2, links.rects.get(0).pageIndex);
        assertEquals(-1, links.rects.get(1).pageIndex);
        assertEquals("https://example.org/", links.rects.get(1).href);

        ImageView thumbnail = new ImageView(fragment.getContext());
        // Page 2 is the 200 by 300 image i-003, and its thumbnail is expected at that full size.
        assertTrue(fragment.bindThumbnail(thumbnail, page(2)));
        await(() -> thumbnail.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertEquals(200, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
    }

    @Test
    @Config(qualifiers = "land")
    public void goToPageJumpBackAndSpreadToggle() throws Exception {
        PageFragment fragment = (PageFragment) show(TestBooks.fixedLayout("ltr"), null);
        assertFalse(fragment.isRightBinding());
        // An index past the end is clamped to 3, the last of four pages.
        fragment.goToPageIndex(Long.MAX_VALUE, false);
        assertEquals(3, fragment.getPageIndex());

        fragment.refresh();
        fragment.navigateTo(page(1), false);
        assertEquals(1, fragment.getPageIndex());
        assertEquals(1, fragment.getPageOffset());
        // A smooth move goes only as far as the pages the cache holds: page 3 is loaded first.
        ImageView last = new ImageView(fragment.getContext());
        fragment.bindThumbnail(last, page(3));
        await(() -> last.getDrawable() != null);
        fragment.release();
        assertEquals(0, fragment.getPageOffset());
        assertEquals(Long.valueOf(3), events.pageIndexes.get(events.pageIndexes.size() - 1));

        RecyclerView pages = (RecyclerView) fragment.getView();
        // One item per page, then one per spread [0] [1,2] [3], so 4 becomes 3; the only
        // loading-state change during the test is a single true.
        assertEquals(4, pages.getAdapter().getItemCount());
        fragment.setSpreadMode(true);
        assertTrue(fragment.isSpreadMode());
        assertEquals(Arrays.asList(true), events.loadingStates);
        assertEquals(3, pages.getAdapter().getItemCount());
    }

    @Test
    public void webtoonShowsItsPagesInAVerticalList() throws Exception {
        // Three pages, 100, 200 and 300 pixels high.
        WebtoonFragment fragment = (WebtoonFragment) show(TestBooks.webtoon(), null);
        assertEquals(3, fragment.getTotalPageCount());
        assertEquals(PageViewer.ParsedContentType.WEBTOON, fragment.getParsedContentType());
        RecyclerView list = (RecyclerView) fragment.getView();
        await(() -> list.getChildCount() > 0);
        assertEquals(RecyclerView.VERTICAL, ((androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager()).getOrientation());
        ImageView first = (ImageView) list.getChildAt(0);
        assertNotNull(first.getDrawable());
        // The first row shows image 1 at its own height of 100.
        assertEquals(100, ((BitmapDrawable) first.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void aPageViewerReopenedOnAnUnreadableFileReportsTheFailure() throws Exception {
        PageFragment fragment = (PageFragment) show(TestBooks.fixedLayout("ltr"), null);
        // This file is never written, so reopening the shown fragment on it must report an
        // IOException through onParseFinished.
        File gone = new File(folder.getRoot(), "gone");
        fragment.open(fragment.getActivity(), ContentReaderFactory.createReader(gone.toURI(), null), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.error instanceof IOException);
    }

    @Test
    public void aPageViewerShownBeforeItIsOpenedWaitsWithoutPagesAndTurnsWithTheScreen() throws Exception {
        // The fragment is shown without open ever being called, and it must stay not ready through
        // a turn to landscape.
        PageFragment fragment = (PageFragment) open(TestBooks.fixedLayout("ltr"), null)[0];
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertFalse(fragment.isReady());
        android.content.res.Configuration landscape = new android.content.res.Configuration(activity.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        assertFalse(fragment.isReady());
    }

    @Test
    public void decoderRewindsABufferedStreamAfterReadingTheBounds() throws Exception {
        int[] bounds = new int[2];
        // The decoder reports the 200 by 300 bounds through a 64-byte buffered stream, and must
        // then still decode the whole image, whose height is checked.
        Bitmap bitmap = new BitmapDecoder().decode(new BufferedInputStream(new ByteArrayInputStream(
                TestBooks.png(200, 300, java.awt.Color.RED)), 64), (width, height) -> {
            bounds[0] = width;
            bounds[1] = height;
        });
        assertEquals(Arrays.asList(200, 300), Arrays.asList(bounds[0], bounds[1]));
        assertNotNull(bitmap);
        assertEquals(300, bitmap.getHeight());
    }

    @Test
    public void reflowableBookIsRefusedAndBrokenPackageFails() throws Exception {
        // Without rendition:layout the book is reflowable, so no fragment comes back, only an
        // UNSUPPORTED_REFLOW error.
        Object[] reflow = open(TestBooks.reflowable(), null);
        assertNull(reflow[0]);
        assertEquals(NotSupportedContentException.Detail.UNSUPPORTED_REFLOW, ((NotSupportedContentException) reflow[1]).getDetail());

        // Overwrites the same book file with bytes that are not a zip, which must come back as an
        // IOException.
        Object[] broken = open("not a zip file at all".getBytes(), null);
        assertNull(broken[0]);
        assertTrue(broken[1] instanceof IOException);
    }
}
