/*
 * Shows a URI in a WebView, with an optional close action in a footer. newIntent puts the URI, an
 * optional close label and an external-link flag into the intent, and onCreate reads them back.
 * The first load sends a custom request header and skips the cache. The WebViewClient switches
 * between progress, page and error views, and loadFailed carries the result from onReceivedError
 * to onPageFinished. When a close label is given, its menu item appears only after a load that did
 * not fail, and tapping it finishes with RESULT_OK.
 */
package jp.velvaro.mdviewer.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import jp.velvaro.mdviewer.R;

public class WebActivity extends Activity {

    /**
     * Set only when a close text was passed; otherwise it stays null, which onPageFinished checks.
     */
    private Toolbar toolbar;
    private WebView webView;
    /**
     * Set by onReceivedError, cleared by onLoadResource, and read by onPageFinished to pick the
     * view to show.
     */
    private boolean loadFailed;

    /**
     * onCreate reads a missing externalLink as false.
     */
    public static Intent newIntent(@NonNull Context context,
                                   @NonNull Uri uri,
                                   @Nullable String closeText,
                                   Boolean externalLink) {
        final Intent intent = new Intent(context, WebActivity.class);
        intent.setData(uri);
        intent.putExtra("CLOSE_TEXT", closeText);
        intent.putExtra("EXTERNAL_LINK", externalLink);
        return intent;
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history, and leaves the activity only when there
        // is nothing to go back to.
        if(webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);

        final String closeText = getIntent().getStringExtra("CLOSE_TEXT");
        final boolean externalLink = getIntent().getBooleanExtra("EXTERNAL_LINK", false);
        // Without a close text no footer is shown.
        if(closeText != null) {
            toolbar = findViewById(R.id.footer);
            toolbar.setVisibility(View.VISIBLE);
            // The single item starts hidden, and onPageFinished shows it as item 0 once a page
            // loads without error.
            toolbar.getMenu().add(closeText).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // A tap on any item closes the activity with RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                    return true;
                }
            });
        }

        webView = findViewById(R.id.webview);
        {
            Uri uri = getIntent().getData();
            // The header map is passed only to this loadUrl call.
            Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
            additionalHttpHeaders.put("X-Mdviewer-Webview", "Android"); // Request Header
            webView.loadUrl(uri.toString(), additionalHttpHeaders);
        }

        // The cache is not used, so every load and retry goes to the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Each resource load clears the failure flag, shows the spinner and hides the
                // error panel, so a retry starts fresh.
                loadFailed = false;
                findViewById(R.id.progress).setVisibility(View.VISIBLE);
                findViewById(R.id.error).setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation goes to an outside app, and this WebView stays on its current
                // page, also when no app takes the link.
                if (externalLink) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }

                    return true;
                }
                else {
                    // Without the flag, default handling lets the WebView follow the link in
                    // place.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // toolbar is null when no close text was given.
                if(toolbar != null) {
                    toolbar.getMenu().getItem(0).setVisible(!loadFailed);
                }
                findViewById(R.id.progress).setVisibility(View.GONE);
                // Exactly one of the page and the error panel ends up visible, chosen by
                // loadFailed.
                findViewById(R.id.webview).setVisibility(loadFailed ? View.GONE: View.VISIBLE);
                findViewById(R.id.error).setVisibility(loadFailed ? View.VISIBLE: View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                ((TextView) findViewById(R.id.message)).setText(description);
                // onPageFinished reads this flag to swap the WebView for the error panel that
                // holds the description set above.
                loadFailed = true;
            }
        });

        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reload triggers onLoadResource again, which resets the flag and brings back
                // the spinner.
                webView.reload();
            }
        });
    }
}
