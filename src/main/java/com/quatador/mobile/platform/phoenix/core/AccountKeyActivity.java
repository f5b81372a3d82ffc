/*
 * Web view that loads the account's authorize page for the username held by the base class, using
 * a default path when authPath is blank. Creating it clears the account's pending notification,
 * and each start closes it when the account is gone, lacks identity cookies or is inactive.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.net.Uri;
import android.os.Bundle;


public class AccountKeyActivity extends BaseWebViewActivity {

    protected Account2 account;
    protected String authPath;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadAccount();
    }


    @Override
    protected void onStart() {
        super.onStart();

        account = AuthManager.getInstance(this).getAccountByUsername(userName);

        if (account == null || !((AccountSession) account).hasIdentityCookies() || !account.isActive()) {
            finish();
        }
    }

    void loadAccount() {
        account = AuthManager.getInstance(this).getAccountByUsername(userName);
        if (account != null) {
            ((AccountSession) account).clearPendingNotification();
        }
    }

    @Override
    String getFlowName() {
        return "AccountKeyActivity";
    }

    /**
     * Returns an empty string when no account matches. Otherwise it builds an https URL on the
     * login host with the embed flag, the dismiss URL as "done" and the account's tcrumb.
     */
    @Override
    protected String getStartUrl() {
        String result = "";

        AccountSession a = (AccountSession) AuthManager.getInstance(this).getAccountByUsername(userName);
        if (a != null) {
            if (app.util2.Utils.isNullOrBlankOrNullText(authPath)) {
                authPath = "account/module/authorize";
            }

            result = new ApiUriBuilder(new Uri.Builder())
                    .buildThemedUri(this)
                    .scheme("https")
                    .authority(ServerConfig.buildLoginHost(this))
                    .appendEncodedPath(authPath)
                    .appendQueryParameter("aembed", "1")
                    .appendQueryParameter("done", BaseWebViewActivity.getDismissUrl(this))
                    .appendQueryParameter("tcrumb", a.getTcrumb())
                    .build().toString();
        }

        return result;
    }
}
