/*
 * Shows an "account" or "privacy" trap page in a web view and reacts to actions the page sends.
 * The URL and trap type come from the launching intent, which TrapIntentBuilder builds, or from
 * saved state; with no URL the activity finishes at once. For account traps, getStartUrl appends a
 * done URL and the session's tcrumb, and onCreate clears the account's traps. The "signIn" and
 * "dismiss" actions, and a back press with no web history, report the outcome to the trap
 * controller for privacy traps, and log telemetry tagged by getTrackingParams.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.util2.Utils;

public class TrapActivity extends BaseWebViewActivity {
    String url;
    String trapType;

    private boolean isAccountTrap() {
        return "account".equals(trapType);
    }

    private boolean isPrivacyTrap() {
        return "privacy".equals(trapType);
    }

    @Override
    protected void handleUnknownAction(Context context, String action, HashMap<String, String> queryParams) {
        String trackingEvent = null;

        if ("signIn".equals(action)) {
            reportPrivacyEvent(context, queryParams);
            launchSignIn(queryParams);
            finish();
            trackingEvent = "phnx_trap_sign_in_start";
        } else if ("dismiss".equals(action)) {
            reportPrivacyEvent(context, queryParams);
            trackingEvent = "phnx_trap_user_acted";
        }

        // trackingEvent stays null for any other action, so nothing is logged for it.
        if (!Utils.isNullOrBlankOrNullText(trackingEvent)) {
            Telemetry.getInstance().logEvent(trackingEvent, getTrackingParams());
        }

        super.handleUnknownAction(context, action, queryParams);
    }

    private void reportPrivacyEvent(Context context, Map<String, String> queryParams) {
        // Only privacy traps forward the query parameters to the trap controller; other trap types
        // do nothing here.
        if (isPrivacyTrap()) {
            final AuthManager authManager = (AuthManager)AuthManager.getInstance(context);
            authManager.getTrapController().updateAccount(TrapActivity.this, userName, queryParams);
        }
    }

    protected void launchSignIn(Map<String, String> queryParams) {
        Map<String, String> customQueryParams = new HashMap<>();
        // The given parameters are copied into a new map before the device id is added under
        // "xphxattr", so the caller's map is never changed.
        if (!Utils.isEmptyMap(queryParams)) {
            customQueryParams.putAll(queryParams);
        }
        customQueryParams.put("xphxattr", PhoenixUtils.DeviceInfo.getDeviceId(getApplicationContext()));
        Intent intent = new SignInIntentBuilder()
                .setCustomQueryParams(customQueryParams)
                .buildIntent(TrapActivity.this);
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", getFlowName());
        // Started with request code 9002, and the flow name "trap" is passed as the origin.
        startActivityForResult(intent, 9002);
    }

    @Override
    Map<String, Object> getTrackingParams() {
        Map<String, Object> event = Telemetry.putLocale(null);
        // Only "privacy" and "account" traps get a flow type; any other type leaves just the
        // locale entry.
        if (isPrivacyTrap()) {
            com.quatador.mobile.platform.phoenix.core.Telemetry.putFlowType(event, "privacy");
        } else if (isAccountTrap()) {
            com.quatador.mobile.platform.phoenix.core.Telemetry.putFlowType(event, "account");
        }
        return event;
    }

    @Override
    String getFlowName() {
        return "trap";
    }

    @Override
    String getStartUrl() {
        AccountSession accountSession = (AccountSession) AuthManager.getInstance(TrapActivity.this).getAccountByUsername(userName);
        // The tcrumb and done URL are added only for an account trap whose user has a session; in
        // every other case the URL is returned unchanged, and it can be null.
        if (url != null && accountSession != null && isAccountTrap()) {
            return Uri.parse(url).buildUpon()
                    .appendQueryParameter("done", getDismissUrl(TrapActivity.this))
                    .appendQueryParameter("tcrumb", accountSession.getTcrumb())
                    .build().toString();
        }
        return url;
    }

    @Override
    protected void loadSignInPage(String startUrl) {
        // Without a url the activity is already finishing, so no cookie or page work starts.
        if (url != null) {
            super.loadSignInPage(startUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first moves through the web history; only on the first page does it count as a
        // cancel, which reports to the privacy controller with an empty parameter map.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            com.quatador.mobile.platform.phoenix.core.Telemetry
                    .getInstance().logEvent("phnx_trap_canceled", getTrackingParams());
            reportPrivacyEvent(TrapActivity.this, Collections.<String, String>emptyMap());
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state takes precedence over the intent, so after recreation the same page and trap
        // type are used.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("saved_url");
            trapType = savedInstanceState.getString("saved_trap_type");
        } else {
            url = getIntent().getStringExtra("url");
            trapType = getIntent().getStringExtra("trapType");
        }
        // With no URL there is nothing to show, so the activity finishes right after
        // super.onCreate runs.
        if (url == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        // Clearing happens only for account traps with a known session, after super.onCreate.
        Account2 accountSession = AuthManager.getInstance(TrapActivity.this).getAccountByUsername(userName);
        if (accountSession != null && isAccountTrap()) {
            ((AccountSession) accountSession).clearAccountTraps();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only delegates; url and trapType are not read again from the new intent.
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("saved_url", url);
        outState.putString("saved_trap_type", trapType);
        super.onSaveInstanceState(outState);
    }

    /**
     * Null or blank values are left out of the intent, so the activity reads them as null; a
     * missing url makes it finish right away.
     */
    static class TrapIntentBuilder {
        private String url;
        private String userName;
        private String trapType;

        /**
         * Type of trap that is opening the activity, e.g. "account" or "privacy"
         */
        public TrapIntentBuilder setTrapType(String trapType) {
            this.trapType = trapType;
            return this;
        }

        public TrapIntentBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public TrapIntentBuilder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Intent createIntent(Context context) {
            Intent intent = new Intent(context, TrapActivity.class);
            if (!Utils.isNullOrBlankOrNullText(url)) {
                intent.putExtra("url", url);
            }
            if (!Utils.isNullOrBlankOrNullText(userName)) {
                intent.putExtra("userName", userName);
            }
            if (!Utils.isNullOrBlankOrNullText(this.trapType)) {
                intent.putExtra("trapType", this.trapType);
            }
            return intent;
        }
    }
}
