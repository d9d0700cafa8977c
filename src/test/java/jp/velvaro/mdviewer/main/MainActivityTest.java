/*
 * Drives the launcher activity end to end under Robolectric against a restarted local store
 * server. Each test feeds it a plain launch, an app-scheme link or a push payload extra, then
 * checks which screens it starts and what it leaves in the profile, settings, database and server.
 * launch() is the common path: it runs the activity until it finishes and collects every intent it
 * started. viewerIntent() and pageCount() then pick out the viewer among those intents and open
 * it. setUp() puts the server, the profile singleton, the app settings and the database back to a
 * known state, because all of them outlive a single test.
 */
package jp.velvaro.mdviewer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.StoreServerSupport;
import jp.velvaro.mdcms.server.MDCMSServer;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.Databases;
import jp.velvaro.mdviewer.library.LibraryActivity;
import jp.velvaro.mdviewer.update.NeedUpdateActivity;
import jp.velvaro.mdviewer.viewer.ViewerActivity;
import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdad.MDADManager;
import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.TestBooks;
import jp.velvaro.mdbooks.viewer.fragment.ViewerFragment;
import jp.velvaro.mdcms.result.object.MDCMSTicket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MDCMSServer server;
    private MDCMSProfile profile;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a fresh server, a reset profile with no forced update, the
        // logged-out notice switched off and an empty database, so earlier tests leave nothing
        // behind.
        server = StoreServerSupport.restartServer();
        profile = MDCMSProfile.getInstance(RuntimeEnvironment.getApplication());
        profile.reset();
        profile.setNeedUpdate(false);
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).setNeedShowLoggedOut(false);
        Databases.fresh(null);
    }

    /** Starts the launcher as Android does, runs it through the splash and returns the screens it opened. */
    static List<Intent> launch(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume, which begins the splash
        // work.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Wall-clock limit of 15 s. Each pass advances the main looper by 100 ms of virtual time,
        // then sleeps 10 ms of real time so work on other threads gets real time too.
        long end = System.currentTimeMillis() + 15000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Failing here means the launcher never handed off within the limit, so the intents
        // gathered below would be incomplete.
        assertTrue("the launcher did not finish", activity.isFinishing());
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes each intent as it returns it, so this loop drains the
        // queue in start order and stops at null.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }

    /**
     * A plain view intent with the parsed URI, the form in which a tapped link reaches the
     * launcher.
     */
    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void firstLaunchShowsLibraryWithBundledBookAndLoginPage() throws Exception {
        List<Intent> started = launch(new Intent(Intent.ACTION_MAIN));
        // A first plain launch starts two screens: the library, and a web page that is matched by
        // the host of its data rather than by a component.
        assertEquals(2, started.size());
        assertTrue(started.stream().anyMatch(i -> i.getComponent() != null && i.getComponent().getClassName().equals(LibraryActivity.class.getName())));
        assertTrue(started.stream().anyMatch(i -> i.getData() != null && "viewer.example".equals(i.getData().getHost())));
        // On first launch the bundled book is registered under its path.
        assertNotNull(DB.getUserBook("/welcome.epub"));

        // With the logged-out notice flag set, the same launch starts only a single screen.
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).setNeedShowLoggedOut(true);
        assertEquals(1, launch(new Intent(Intent.ACTION_MAIN)).size());
    }

    @Test
    public void tooOldAppShowsOnlyTheUpdateScreen() throws Exception {
        // Sets the server's required app version to 2.0.0; with that set, the launch starts the
        // update screen and nothing else.
        server.setAppRequire("2.0.0");
        List<Intent> started = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(1, started.size());
        assertEquals(NeedUpdateActivity.class.getName(), started.get(0).getComponent().getClassName());
    }

    private static boolean opens(List<Intent> started, Class<?> activity) {
        return started.stream().anyMatch(i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()));
    }

    /**
     * Returns the first started intent whose component is the viewer activity, or null when there
     * is none.
     */
    private static Intent viewerIntent(List<Intent> started) {
        return started.stream().filter(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(ViewerActivity.class.getName())).findFirst().orElse(null);
    }

    @Test
    public void sampleLinkDownloadsTheSampleAndOpensIt() throws Exception {
        // The permit carries the fixed-layout and webtoon test books. The counts checked in
        // boughtBookReplacesTheSampleReadBefore, 3 pages for the sample and 4 after buying, match
        // the webtoon and fixed-layout page counts asserted in ViewerActivityTest.
        server.addPermit(StoreServerSupport.permit("s1", "p1", "t1", "Sea", "Sea 1"), TestBooks.fixedLayout("ltr"), TestBooks.webtoon());
        // The sample link carries no assertion. It downloads the sample, and the viewer intent
        // carries it as a serialized Book.
        Intent viewer = viewerIntent(launch(link("app://sample?permitid=p1&serviceid=s1")));
        Book book = (Book) viewer.getSerializableExtra("book");
        ContentReader reader = book.createContentReader();
        // Opening the reader lets the test look inside the downloaded archive for an image entry.
        reader.open();
        assertTrue(reader.containsItem("item/image/1.png"));
        // The last sample id is the service id and the permit id joined by a slash.
        assertEquals("s1/p1", AppConfig.getInstance(RuntimeEnvironment.getApplication()).getLastDownloadSampleBookId());
    }

    /** The total page count of the book that the viewer's intent opens. */
    private static int pageCount(Intent intent) throws InterruptedException {
        // Builds a separate viewer from the launcher's intent and waits until the fragment tagged
        // viewer is ready with at least one page.
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        ViewerFragment viewer = (ViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("viewer");
        StoreServerSupport.until(() -> viewer.isReady() && viewer.getTotalPageCount() > 0);
        activity.finish();
        // getTotalPageCount returns a long; the cast lets callers compare it with an int.
        return (int) viewer.getTotalPageCount();
    }

    @Test
    public void boughtBookReplacesTheSampleReadBefore() throws Exception {
        server.addPermit(StoreServerSupport.permit("s1", "p4", "t1", "Sea", "Sea 4"), TestBooks.fixedLayout("ltr"), TestBooks.webtoon());
        // The sample opens first, with 3 pages.
        assertEquals(3, pageCount(viewerIntent(launch(link("app://sample?permitid=p4&serviceid=s1")))));
        // After the permit is granted to an account, a download link carrying that account's
        // assertion yields the full book with 4 pages. That count shows the bought book replaced
        // the sample.
        server.grantPermit("acct-7", "s1", "p4");
        assertEquals(4, pageCount(viewerIntent(launch(link("app://download?permitid=p4&serviceid=s1&assertionid=" + server.issueAssertion("acct-7"))))));
    }

    @Test
    public void downloadAndAddLinksPutGrantedPermitsOnTheShelf() throws Exception {
        server.addPermit(StoreServerSupport.permit("s1", "p2", "t2", "Sky", "Sky 1"), TestBooks.fixedLayout("ltr"));
        server.addPermit(StoreServerSupport.permit("s1", "p3", "t2", "Sky", "Sky 2"), TestBooks.fixedLayout("ltr"));
        server.grantPermit("acct-8", "s1", "p2");
        // A granted download opens the viewer, stores a right that holds key bytes, and leaves the
        // content file on disk under service/permit.
        List<Intent> started = launch(link("app://download?permitid=p2&serviceid=s1&assertionid=" + server.issueAssertion("acct-8")));
        assertNotNull(viewerIntent(started));
        assertNotNull(DB.getUserBook("s1/p2").getRight().getKeyBytes());
        assertTrue(AppFile.getContentFile("s1/p2").isFile());

        // Before p3 is granted, the add link stores no book and leaves a dialog showing. After the
        // grant, the same link opens the viewer and stores the book.
        launch(link("app://add?permitid=p3&serviceid=s1"));
        assertNull(DB.getUserBook("s1/p3"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        server.grantPermit("acct-8", "s1", "p3");
        assertNotNull(viewerIntent(launch(link("app://add?permitid=p3&serviceid=s1"))));
        assertNotNull(DB.getUserBook("s1/p3"));
    }

    @Test
    public void ticketPlacementAndPushPayloadLinks() throws Exception {
        // Grants a 600-second additional ticket. The ticket link, sent with the owner's assertion,
        // transfers it, and the server then records this device's code on it.
        String ticket = server.grantTicket("acct-9", "s1", MDCMSTicket.Type.Additional, 600, "20301231235959");
        launch(link("app://ticket?ticketid=" + ticket + "&serviceid=s1&assertionid=" + server.issueAssertion("acct-9")));
        assertEquals(MDCMSTicket.Status.Transferred, server.getTicket(ticket).status);
        assertEquals(profile.getDeviceCode(), server.getTicket(ticket).devicecode);

        // A payload carried as an extra on a plain launch is handled like the link it holds: the
        // placement name ends up registered with the ad manager.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("com.tapjoy.PUSH_PAYLOAD", "app://placement?name=spring"));
        assertTrue(MDADManager.getInstance(RuntimeEnvironment.getApplication()).getPlacements().contains("spring"));

        // Registers a browser able to resolve the web intent, so the launcher can start it. A web
        // payload then starts exactly one intent, carrying the same address.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        List<Intent> started = launch(new Intent(Intent.ACTION_MAIN).putExtra("com.tapjoy.PUSH_PAYLOAD", "https://example.org/news"));
        assertEquals(1, started.size());
        assertEquals("https://example.org/news", started.get(0).getDataString());
    }

    @Test
    public void loginAndGuestLinks() throws Exception {
        // A successful login link stores the account on the profile and switches the database user
        // to that account.
        launch(link("app://login?result=1&assertionid=" + server.issueAssertion("acct-7")));
        assertEquals("acct-7", profile.getAccount());
        assertEquals("acct-7", DB.getUserId());

        // The guest link logs out, turns the logged-out notice on and switches the database to the
        // guest user.
        launch(link("mdviewer://guest"));
        assertTrue(!profile.isLoggedIn());
        assertTrue(AppConfig.getInstance(RuntimeEnvironment.getApplication()).isNeedShowLoggedOut());
        assertEquals("guest", DB.getUserId());
    }
}
