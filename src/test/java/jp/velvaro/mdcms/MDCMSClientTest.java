/*
 * Runs the store client's promise-based calls against a local store server that is restarted
 * before each test. The tests cover version checks, redirects, login and logout, permit lists,
 * tickets and encrypted downloads. setUp resets the shared profile and registers the test on the
 * profile's event bus, so login and need-update events collect in events in posting order. Each
 * call is settled through await or awaitFailure, and expected failures are read as MDCMSException
 * detail codes.
 */
package jp.velvaro.mdcms;

import static jp.velvaro.mdcms.StoreServerSupport.await;
import static jp.velvaro.mdcms.StoreServerSupport.awaitFailure;
import static jp.velvaro.mdcms.StoreServerSupport.permit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.common.io.BaseEncoding;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.velvaro.mdcms.event.MDCMSProfileLoginEvent;
import jp.velvaro.mdcms.event.MDCMSProfileNeedUpdateEvent;
import jp.velvaro.mdcms.result.MDCMSDownloadResult;
import jp.velvaro.mdcms.result.MDCMSResult;
import jp.velvaro.mdcms.result.MDCMSTicketListResult;
import jp.velvaro.mdcms.result.MDCMSUseTicketResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdcms.result.object.MDCMSTicket;
import jp.velvaro.mdcms.server.MDCMSServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class MDCMSClientTest {
    private MDCMSServer server;
    private MDCMSClient client;
    private MDCMSProfile profile;
    /**
     * JUnit makes a new test instance per test method, so this list starts empty in every test.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onLogin(MDCMSProfileLoginEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onNeedUpdate(MDCMSProfileNeedUpdateEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = StoreServerSupport.restartServer();
        Context context = RuntimeEnvironment.getApplication();
        client = MDCMSClient.getInstance(context);
        profile = MDCMSProfile.getInstance(context);
        // Client and profile are shared singletons, so resetting the profile and clearing the
        // need-update flag stop one test's login or flag from leaking into the next.
        profile.reset();
        profile.setNeedUpdate(false);
        // Guards against registering the same instance twice, which EventBus rejects with an
        // exception.
        if (!profile.getEventBus().isRegistered(this)) {
            profile.getEventBus().register(this);
        }
    }

    /**
     * Asks the server for an assertion for the account and logs in with it. A failed login promise
     * is rethrown and fails the test.
     */
    private void login(String account) throws Exception {
        await(client.login(server.issueAssertion(account)));
    }

    @Test
    public void versionCheckFlagsAnOlderAppAndRefusesANewerProtocol() throws Exception {
        // The required version 1.18.1 is below the reported 1.18.2, so the check leaves the
        // need-update flag false.
        server.setAppRequire("1.18.1");
        await(client.checkVersion("1.18.2"));
        assertFalse(profile.isNeedUpdate());

        // Raising the requirement to 1.19.0, above 1.18.2, sets the flag. The first captured event
        // then carries needsUpdate true.
        server.setAppRequire("1.19.0");
        await(client.checkVersion("1.18.2"));
        assertTrue(profile.isNeedUpdate());
        assertTrue(((MDCMSProfileNeedUpdateEvent) events.get(0)).needsUpdate());

        // The flag is cleared by hand to show the next step sets it again. An unsupported protocol
        // version does so even though the app meets the 1.0.0 requirement, and the promise itself
        // fails.
        profile.setNeedUpdate(false);
        server.setAppRequire("1.0.0");
        server.setProtocolVersion("1.2.0");
        awaitFailure(client.checkVersion("1.18.2"));
        assertTrue(profile.isNeedUpdate());
    }

    @Test
    public void aRelativeRedirectIsFollowedOnTheSameServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the store URL.
        HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        moved.createContext("/", exchange -> {
            // Paths under /old/ get a 307 with a relative Location and no body (length -1). Every
            // other path gets a 200 with a version reply. A normal retcode therefore shows the
            // client resolved the relative location on the same server.
            boolean old = exchange.getRequestURI().getPath().startsWith("/old/");
            byte[] body = old ? new byte[0] : "{\"version\":\"1.1.0\",\"retcode\":\"1\"}".getBytes(StandardCharsets.UTF_8);
            if (old) {
                exchange.getResponseHeaders().add("Location", "/new/api/version_check");
            }
            exchange.sendResponseHeaders(old ? 307 : 200, old ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        moved.start();
        try {
            // The base path ends in /old/api, so the version call's first request takes the
            // redirecting branch.
            MDCMSClient.setConfig(new MDCMSStoreConfig("http://127.0.0.1:" + moved.getAddress().getPort() + "/old/api", "", "", "", null));
            MDCMSResult result = await(client.checkVersion("1.18.2"));
            // The null check turns an unresolved result into a failed comparison rather than a
            // NullPointerException.
            assertEquals(MDCMSResult.RetCode.Normal, result == null ? null : result.retcode);
        } finally {
            moved.stop(0);
        }
    }

    @Test
    public void loginRefusalAndLogout() throws Exception {
        login("acct-1");
        assertTrue(profile.isLoggedIn());
        assertEquals("acct-1", profile.getAccount());
        // Neither the assertion id nor the account name may appear in the profile's toString.
        assertFalse("the profile's log line hides the session",
                profile.toString().contains(profile.getAssertionId()) || profile.toString().contains("acct-1"));
        MDCMSProfileLoginEvent event = (MDCMSProfileLoginEvent) events.get(0);
        assertEquals("acct-1", event.getUser().getUserId());
        assertTrue(event.getUser().isLoggedIn());
        assertEquals(64, event.getUser().getUserKey().length());
        await(client.checkLogin());

        // A forged assertion fails with detail 1006 and also leaves the profile logged out.
        MDCMSException refused = (MDCMSException) awaitFailure(client.login("forged-assertion"));
        assertEquals("1006", refused.getDetail());
        assertFalse(profile.isLoggedIn());

        // Logs in again because the refused login logged the profile out. After logout, checkLogin
        // fails with detail 8001.
        login("acct-1");
        await(client.logout());
        assertFalse(profile.isLoggedIn());
        assertEquals("8001", ((MDCMSException) awaitFailure(client.checkLogin())).getDetail());
    }

    @Test
    public void downloadListHoldsGrantedPermits() throws Exception {
        server.addPermit(permit("s1", "p1", "t1", "Sea", "Vol. 1"), new byte[] {1});
        server.addPermit(permit("s1", "p2", "t1", "Sea", "Vol. 2"), new byte[] {2});
        login("acct-2");
        // Permits added to the server stay out of the account's list until they are granted, so
        // the first reply is empty.
        assertTrue(await(client.downloadList()).permit_list.isEmpty());

        server.grantPermit("acct-2", "s1", "p1");
        server.grantPermit("acct-2", "s1", "p2");
        List<MDCMSPermit> list = await(client.downloadList()).permit_list;
        // Both granted permits come back, in the order p1 then p2, with their title and product
        // type.
        assertEquals(Arrays.asList("p1", "p2"), Arrays.asList(list.get(0).permit_id, list.get(1).permit_id));
        assertEquals("Sea", list.get(0).title_name);
        assertEquals(MDCMSPermit.Type.Product, list.get(0).permit_type);
        // With retry_limit absent from the reply, getRetryLimit yields null.
        assertNull("no retry_limit in the reply", list.get(0).getRetryLimit());
    }

    @Test
    public void ticketsAreCheckedTransferredAndSpent() throws Exception {
        login("acct-3");
        // The grant calls return the ticket ids used below; the basic ticket gets 3600 and the
        // additional one 600.
        String basic = server.grantTicket("acct-3", "s1", MDCMSTicket.Type.Basic, 3600, "20301231235959");
        String additional = server.grantTicket("acct-3", "s1", MDCMSTicket.Type.Additional, 600, "20301231235959");

        // getTicketBasic lists only the basic ticket, so the two ticket types are reported
        // separately.
        MDCMSTicketListResult basics = await(client.getTicketBasic("s1"));
        assertEquals(1, basics.ticket.size());
        assertEquals(basic, basics.ticket.get(0).ticketid);

        // Results line up with the request array by position: index 1 is the additional ticket and
        // index 2 the unknown id T99.
        List<MDCMSTicket> checked = await(client.checkTickets(new String[] {basic, additional, "T99"}, "s1")).ticket;
        assertEquals(MDCMSTicket.Status.Available, checked.get(1).status);
        assertEquals(MDCMSTicket.Status.NotFound, checked.get(2).status);

        // Using the additional ticket transfers it to this device under the profile's device code.
        // Using it again reports SuccessAlready rather than failing.
        MDCMSUseTicketResult used = await(client.useTicket(additional, "s1"));
        assertEquals(MDCMSUseTicketResult.Result.Success, used.result);
        assertEquals(MDCMSTicket.Status.Transferred, used.ticket.get(0).status);
        assertEquals(profile.getDeviceCode(), used.ticket.get(0).devicecode);
        assertEquals(MDCMSUseTicketResult.Result.SuccessAlready, await(client.useTicket(additional, "s1")).result);

        // A report of 120 is stored as the ticket's time. A report of 0 then marks the ticket
        // Used, after which useTicket returns Fail.
        await(client.reportTime(additional, "s1", 120));
        assertEquals(120, server.getTicket(additional).time);
        await(client.reportTime(additional, "s1", 0));
        assertEquals(MDCMSTicket.Status.Used, server.getTicket(additional).status);
        assertEquals(MDCMSUseTicketResult.Result.Fail, await(client.useTicket(additional, "s1")).result);
    }

    @Test
    public void sampleNeedsNoLoginGivesOnlyTheSampleAndProductNeedsPurchase() throws Exception {
        byte[] book = "PK-book-bytes".getBytes(StandardCharsets.UTF_8);
        byte[] sampleBook = "PK-sample".getBytes(StandardCharsets.UTF_8);
        server.addPermit(permit("s1", "p9", "t9", "Sky", "Vol. 1"), book, sampleBook);
        server.addPermit(permit("s1", "p8", "t9", "Sky", "Vol. 2"), book);
        // p8 was added without a sample file, so a sample download fails with 2001 even before any
        // login.
        assertEquals("2001", ((MDCMSException) awaitFailure(client.download("p8", "s1", MDCMSPermit.Type.Sample))).getDetail());

        // The sample of p9 downloads without a login.
        MDCMSDownloadResult sample = await(client.download("p9", "s1", MDCMSPermit.Type.Sample));
        Cipher base = Cipher.getInstance("AES/CBC/NoPadding");
        base.init(Cipher.DECRYPT_MODE, new SecretKeySpec("REPLACE_WITH_32_BYTE_AES_KEY_000".getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(new byte[16]));
        // The base cipher decrypts the hex crypt_key. Bytes 16 to 32 of the plaintext are the key
        // for the content file.
        byte[] contentKey = Arrays.copyOfRange(base.doFinal(BaseEncoding.base16().lowerCase().decode(sample.crypt_key)), 16, 32);
        // The file is fetched directly from the returned url with a plain HTTP client. It is then
        // decrypted with "AES" and no mode, which the JDK provider treats as ECB with PKCS5
        // padding.
        byte[] file = new OkHttpClient().newCall(new Request.Builder().url(sample.url).build()).execute().body().bytes();
        Cipher content = Cipher.getInstance("AES");
        content.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
        assertArrayEquals(sampleBook, content.doFinal(file));

        login("acct-4");
        // Logged in but without a grant, a product download fails with 2002. After grantPermit the
        // same call succeeds.
        assertEquals("2002", ((MDCMSException) awaitFailure(client.download("p9", "s1", MDCMSPermit.Type.Product))).getDetail());
        server.grantPermit("acct-4", "s1", "p9");
        MDCMSDownloadResult bought = await(client.download("p9", "s1", MDCMSPermit.Type.Product));
        assertEquals("p9", bought.permit.permit_id);
        // The product and the sample have different urls, so the purchased download is not the
        // sample file.
        assertNotEquals(sample.url, bought.url);
    }
}
