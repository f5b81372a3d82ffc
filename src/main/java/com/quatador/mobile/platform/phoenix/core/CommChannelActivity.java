/*
 * Web view screen that opens a path from the intent on the login host for the named account. path
 * is read from the intent extra before super.onCreate runs, so it is already set during base
 * setup. The start URL carries the dismiss URL as done and the session tcrumb. An unknown account
 * yields an empty URL.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.net.Uri;
import android.os.Bundle;

/**
 * Web view that opens the comm channel path for the signed-in account
 */
public class CommChannelActivity extends BaseWebViewActivity {

    String path;

    @Override
    String getFlowName() {
        return "comm_channel_webview";
    }

    @Override
    String getStartUrl() {
        final AccountSession sessionInfo = (AccountSession) AuthManager.getInstance(this).getAccountByUsername(userName);
        if (sessionInfo != null) {
            return new ApiUriBuilder(new Uri.Builder())
                    .buildThemedUri(this)
                    .scheme("https")
                    .authority(ServerConfig.buildLoginHost(this))
                    .appendEncodedPath(path)
                    .appendQueryParameter("done", getDismissUrl(this))
                    .appendQueryParameter("tcrumb", sessionInfo.getTcrumb())
                    .build().toString();
        }
        return "";
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history first and closes the screen only when there is no
        // history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        path = getIntent().getStringExtra("comm_channel_path");
        super.onCreate(savedInstanceState);
    }
}
