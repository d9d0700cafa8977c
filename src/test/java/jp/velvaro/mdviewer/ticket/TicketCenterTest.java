/*
 * Exercises the ticket center singleton and the ticket list dialog against a restarted local store
 * server. It covers transfer of a ticket to the device, refusal of used, unknown and malformed
 * ticket ids, and choosing a ticket from the list and then spending its time. Each test logs in
 * through the client with a server-issued assertion before any call that needs an account. The
 * returned promises are blocked on with await, awaitFailure and until.
 */
package jp.velvaro.mdviewer.ticket;

import static jp.velvaro.mdcms.StoreServerSupport.await;
import static jp.velvaro.mdcms.StoreServerSupport.until;
import static jp.velvaro.mdcms.StoreServerSupport.awaitFailure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.jdeferred.Promise;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.StoreServerSupport;
import jp.velvaro.mdcms.result.object.MDCMSTicket;
import jp.velvaro.mdcms.server.MDCMSServer;
import jp.velvaro.mdviewer.R;

@RunWith(RobolectricTestRunner.class)
public class TicketCenterTest {
    private MDCMSServer server;
    private TicketCenter center;

    @Before
    public void setUp() throws Exception {
        server = StoreServerSupport.restartServer();
        MDCMSProfile.getInstance(RuntimeEnvironment.getApplication()).reset();
        // The center is a singleton, so it is fetched after the profile reset to pick up the
        // cleared state.
        center = TicketCenter.getInstance();
    }

    private void login(String account) throws Exception {
        // Blocks until the client's login promise settles, so later calls run with the account
        // logged in.
        await(MDCMSClient.getInstance(RuntimeEnvironment.getApplication()).login(server.issueAssertion(account)));
    }


    @Test
    public void transferRefusesUsedAndUnknownTickets() throws Exception {
        login("acct-t1");
        String ticket = server.grantTicket("acct-t1", "s1", MDCMSTicket.Type.Additional, 600, "20301231235959");
        // A first transfer resolves with the same ticket id and marks the ticket transferred on
        // the server.
        assertEquals(ticket, await(center.consumeTicket(ticket, "s1")).ticketid);
        assertEquals(MDCMSTicket.Status.Transferred, server.getTicket(ticket).status);

        // Reports 0 seconds of use for the ticket. After that, a second transfer is refused with
        // code A008, the same code as for an unknown id, while two ids joined by a comma get A007.
        await(MDCMSClient.getInstance(RuntimeEnvironment.getApplication()).reportTime(ticket, "s1", 0));
        assertTrue(awaitFailure(center.consumeTicket(ticket, "s1")).getMessage().startsWith("A008"));
        assertTrue(awaitFailure(center.consumeTicket("T99", "s1")).getMessage().startsWith("A008"));
        assertTrue(awaitFailure(center.consumeTicket(ticket + "," + ticket, "s1")).getMessage().startsWith("A007"));
    }

    @Test
    public void ticketListShowsUsableTicketsAndActivatesTheChosenOne() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // Without a login, show() rejects at once: the promise is already rejected when it is
        // returned.
        Promise<TicketInfo, Void, Void> refused = new TicketListDialog(activity, "s1").show();
        assertEquals(Promise.State.REJECTED, refused.state());

        login("acct-t2");
        // Logged in but holding no tickets, the dialog shows the empty-list message. until polls
        // because the dialog appears only after the request completes.
        new TicketListDialog(activity, "s1").show();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.ticket_empty), message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Grants a basic 3600-second ticket and an additional 600-second ticket; only the
        // additional one is transferred before the list opens.
        server.grantTicket("acct-t2", "s1", MDCMSTicket.Type.Basic, 3600, "20301231235959");
        String additional = server.grantTicket("acct-t2", "s1", MDCMSTicket.Type.Additional, 600, "20291231235959");
        await(center.consumeTicket(additional, "s1"));
        Promise<TicketInfo, Void, Void> chosen = new TicketListDialog(activity, "s1").show();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = list.getListView();
        // Both tickets are listed. Row 0 shows the 600 seconds as 10:00 left, and row 1 shows the
        // basic ticket's expiry as a validity date.
        assertEquals(2, items.getAdapter().getCount());
        TextView first = items.getAdapter().getView(0, null, items).findViewById(R.id.ticket_last_time);
        assertEquals("10:00 left", first.getText().toString());
        TextView validity = items.getAdapter().getView(1, null, items).findViewById(R.id.ticket_limit_use);
        assertEquals("Valid until 2030/12/31 23:59", validity.getText().toString());

        // Clicking row 0 resolves the promise with the additional ticket. A rejection would turn
        // the expected value into null and fail the assertion.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        until(() -> chosen.state() != Promise.State.PENDING);
        assertEquals(additional, chosen.state() == Promise.State.RESOLVED ? lastTicket(chosen).getTicketId() : null);

        // Spending the chosen ticket's time for 5 seconds of looper time brings the server's
        // remaining time from 600 to 595.
        TimeConsumer consumer = new TimeConsumer(lastTicket(chosen).getTime());
        consumer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        consumer.stop();
        until(() -> server.getTicket(additional).time == 595);
    }

    private static TicketInfo lastTicket(Promise<TicketInfo, Void, Void> promise) {
        // A one-slot array, because the lambda may only assign to elements of an effectively final
        // variable.
        TicketInfo[] info = new TicketInfo[1];
        // jdeferred runs a done callback at once when the promise is already resolved, so the slot
        // is filled before the assertion. A pending or rejected promise leaves it null.
        promise.done(result -> info[0] = result);
        assertNotNull(info[0]);
        return info[0];
    }
}
