/*
 * Shows the page named by the "url" extra in a WebView with caching and JavaScript turned off,
 * under the title from the "title" extra. The bundled index page is loaded first and the given URL
 * right after it. Any link the page tries to follow is handed to the system as an ACTION_VIEW
 * intent instead of being loaded in place. On resume, a view is logged only when the screen title
 * equals the route-information title string.
 */
package com.weltevio.bustracker.activities;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.utils.Analytics;

/**
 * This activity displays web content and opens clicked links externally.
 */
public class WebActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");

        setContentView(R.layout.activity_web);
        setTitleText(title);

        WebView webView = (WebView) findViewById(R.id.web_view);
        if (webView != null) {
            webView.setVerticalScrollBarEnabled(false);

            // Disable caching
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            webView.getSettings().setJavaScriptEnabled(false);

            // Load the local index page first.
            webView.loadUrl("file:///android_asset/index.html");

            // Load the content given.
            webView.loadUrl(url);

            // Handle link click.
            webView.setWebViewClient(new ExternalLinkClient());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        String title = b().a().toString();
        // The isEmpty check guards against a null or empty title before comparing it with the
        // string resource.
        if (!TextUtils.isEmpty(title) && title.equals(getString(R.string.web_title_route_info))) {
            Analytics.trackView("bus_info_view", true, Analytics.getSpaceId(R.string.space_id_bus_info), null);
        }
    }

    /**
     * The client is set after both loads have been issued. It then decides where each later
     * navigation goes.
     */
    private class ExternalLinkClient extends WebViewClient {
        /**
         * Both callback forms the platform may call are overridden in the same way. Each returns
         * true, so the WebView never follows a link itself and the tapped URL only goes out as an
         * intent.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app can handle this link.
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app can handle this link.
            }
            return true;
        }
    }
}
