/*
 * Keeps one store server for all tests, replacing it on each restartServer call. It also builds
 * fully filled permit objects and waits on asynchronous work by driving Robolectric's main looper.
 * await and awaitFailure share settle, which records a promise's result or error and loops for up
 * to 10 s. await rethrows any error, while awaitFailure requires one.
 */
package jp.velvaro.mdcms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.jdeferred.Promise;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.velvaro.mdcms.server.MDCMSServer;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.BuildConfig;

/**
 * Test helpers: the store server's stand-in at the app's configured address, and waiting for a
 * client promise while the main looper runs.
 */
public final class StoreServerSupport {
    /**
     * Kept static so the next restart can stop the previous server before a new one binds the same
     * configured address.
     */
    private static MDCMSServer server;

    /** A fresh server (nothing bought) at the address the app is set to. */
    public static MDCMSServer restartServer() throws IOException {
        if (server != null) {
            server.stop();
        }
        server = MDCMSServer.start(BuildConfig.MDCMS_URL);
        return server;
    }

    /**
     * Fills every name, reading, author and publisher field, so tests set only what they check; a
     * title id of t1 gives author id a-t1. Every permit gets download_limit "-1" and the point
     * download type.
     */
    public static MDCMSPermit permit(String serviceId, String permitId, String titleId, String titleName, String name) {
        MDCMSPermit permit = new MDCMSPermit();
        permit.service_id = serviceId;
        permit.permit_id = permitId;
        permit.permit_name = name;
        permit.permit_read = name;
        permit.title_id = titleId;
        permit.title_name = titleName;
        permit.title_read = titleName;
        permit.author_id = "a-" + titleId;
        permit.author_name = "Author of " + titleName;
        permit.author_read = permit.author_name;
        permit.publisher_id = "pb1";
        permit.publisher_name = "Publisher";
        permit.publisher_read = "Publisher";
        permit.download_limit = "-1";
        permit.download_type = MDCMSPermit.DOWNLOAD_TYPE_POINT;
        return permit;
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds (10 s at most). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idleFor advances the looper's clock, so delayed posts become due. The short real
            // sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checked again after the loop, so a timeout fails the test instead of returning silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    public static <T> T await(Promise<T, Exception, Void> promise) throws Exception {
        Object[] outcome = settle(promise);
        // A non-null error is rethrown as it is, so callers can cast it to the client's own
        // exception type.
        if (outcome[1] != null) {
            throw (Exception) outcome[1];
        }
        @SuppressWarnings("unchecked") T result = (T) outcome[0];
        return result;
    }

    public static Exception awaitFailure(Promise<?, Exception, Void> promise) throws Exception {
        Object[] outcome = settle(promise);
        // A promise that resolves with null passes this check but then fails as still pending,
        // because neither slot was set.
        assertNull("resolved: " + outcome[0], outcome[0]);
        assertNotNull("still pending", outcome[1]);
        return (Exception) outcome[1];
    }

    private static <T> Object[] settle(Promise<T, Exception, Void> promise) throws InterruptedException {
        final Object[] outcome = new Object[2];
        // done and fail write into separate slots. The loop ends once either slot is non-null, so
        // a null result looks pending and waits the full 10 s.
        promise.done(result -> outcome[0] = result).fail(error -> outcome[1] = error);
        long end = System.currentTimeMillis() + 10000;
        while (outcome[0] == null && outcome[1] == null && System.currentTimeMillis() < end) {
            // idle runs only tasks that are already due and does not advance the clock, unlike
            // until.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return outcome;
    }
}
