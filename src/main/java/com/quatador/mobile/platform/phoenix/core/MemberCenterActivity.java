/*
 * Opens a member-center page in the base web view. The start URL is built from an href path and an
 * optional clientAuth value. Both values come from the launching intent, or from saved state after
 * recreation, and both are set before super.onCreate runs. onSaveInstanceState writes them back
 * under the same saved_ keys that onCreate reads.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.net.Uri;
import android.os.Bundle;

public class MemberCenterActivity extends BaseWebViewActivity {
    String href;
    String clientAuth;

    /**
     * Strips one leading slash before the path is appended. For example, "/account/info" becomes
     * "account/info". The URL then gets aembed=1, the dismiss URL as done, and the tcrumb of the
     * session for userName; clientAuth is added only when present.
     */
    @Override
    String getStartUrl() {
        String url = href;
        // Remove leading slash
        if (url.startsWith("/")) {
            url = url.substring(1);
        }
        AccountSession accountSession = (AccountSession) AuthManager.getInstance(this).getAccountByUsername(userName);
        Uri.Builder builder = new ApiUriBuilder(new Uri.Builder()).buildThemedUri(this)
                .scheme("https")
                .authority(ServerConfig.buildLoginHost(this))
                .appendEncodedPath(url)
                .appendQueryParameter("aembed", "1")
                .appendQueryParameter("done", BaseWebViewActivity.getDismissUrl(this))
                .appendQueryParameter("tcrumb", accountSession.getTcrumb());
        if (clientAuth != null) {
            builder.appendQueryParameter("clientAuth", clientAuth);
        }
        return builder.build().toString();
    }

    @Override
    String getFlowName() {
        return "member_center";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            href = savedInstanceState.getString("saved_href");
            clientAuth = savedInstanceState.getString("saved_clientAuth");
        } else {
            href = getIntent().getStringExtra("href");
            clientAuth = getIntent().getStringExtra("clientAuth");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("saved_href", href);
        outState.putString("saved_clientAuth", clientAuth);
        super.onSaveInstanceState(outState);
    }
}
