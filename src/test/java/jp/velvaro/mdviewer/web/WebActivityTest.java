/*
 * Robolectric tests that start WebActivity with a fixed local URL and check, through the shadowed
 * WebView, the page and header it loads, how its footer close item, error panel and retry button
 * respond to WebViewClient callbacks, and whether links are handed to other apps. Robolectric's
 * WebView loads nothing, so each test fires the client callbacks itself.
 */
package jp.velvaro.mdviewer.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import jp.velvaro.mdviewer.R;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String URL = "http://127.0.0.1/terms";

    /**
     * Builds the intent with WebActivity.newIntent and runs the activity through setup (create,
     * start, resume) so its views exist before the test reads them.
     */
    private WebActivity start(String closeText, boolean externalLink) {
        Intent intent = WebActivity.newIntent(RuntimeEnvironment.getApplication(), Uri.parse(URL), closeText, externalLink);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void loadsWithHeaderAndCloseItemReturnsOk() {
        WebActivity activity = start("Agree", false);
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertEquals("Android", shadow.getLastAdditionalHttpHeaders().get("X-Mdviewer-Webview"));

        Toolbar footer = activity.findViewById(R.id.footer);
        // The close item is hidden until onPageFinished, which the test fires by hand on the next
        // line.
        assertFalse(footer.getMenu().getItem(0).isVisible());
        shadow.getWebViewClient().onPageFinished(webView, URL);
        assertTrue(footer.getMenu().getItem(0).isVisible());

        // Selecting the close item must set RESULT_OK and finish the activity.
        footer.getMenu().performIdentifierAction(footer.getMenu().getItem(0).getItemId(), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorShowsPanelAndRetryReloads() {
        WebActivity activity = start(null, false);
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An error reported before onPageFinished must leave the error panel shown and the WebView
        // hidden once the page finishes.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host not found", URL);
        client.onPageFinished(webView, URL);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        activity.findViewById(R.id.retry).performClick();
        // Retry must call reload exactly once, and the next onLoadResource must hide the panel
        // again.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        client.onLoadResource(webView, URL);
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void externalLinkModeHandsNavigationToAnotherApp() {
        WebActivity activity = start(null, true);
        WebView webView = activity.findViewById(R.id.webview);
        // With externalLink true, returning true keeps the WebView from navigating, and the link
        // goes out as an ACTION_VIEW intent.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/help"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://127.0.0.1/help", started.getDataString());
        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the intent; the mailto link finds no app here, yet the client must still return
        // true and keep the page.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue("no app takes it: the page stays", shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:help@example.org"));

        WebActivity inside = start(null, false);
        WebView insideView = inside.findViewById(R.id.webview);
        // With externalLink false the client returns false, so the WebView loads the link itself.
        assertFalse(shadowOf(insideView).getWebViewClient().shouldOverrideUrlLoading(insideView, "http://127.0.0.1/help"));
    }
}
