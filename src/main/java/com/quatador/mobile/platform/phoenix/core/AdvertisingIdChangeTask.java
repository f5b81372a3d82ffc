/*
 * Refreshes privacy data on a background thread for each active account and then once with null.
 * If the consent manager is ready, it refreshes directly between two telemetry events; otherwise
 * it requests refreshes through the trap controller, and only while the app is not resumed. The
 * optional callback then runs on the main thread.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import privacy.ConsentManager;
import privacy.PrivacyManager2;

class AdvertisingIdChangeTask extends AsyncTask<Object, Void, Void> {
    private CompletionCallback callback;

    AdvertisingIdChangeTask(CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Object... args) {
        // args[0] must be a Context, and each account below must be an AccountSession, or the cast
        // throws.
        Context context = (Context) args[0];
        final PrivacyManager2 consentManager = ConsentManager.getInstance(context);
        final AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
        Set<Account2> accounts = authManager.getAllAccounts();
        if (consentManager.isReady()) {
            Telemetry.getInstance().logEvent("phnx_gp_ads_id_is_changed", null);

            for (Account2 account : accounts) {
                // waitForCredentials is passed 60, one minute converted to seconds, before each
                // account's refresh.
                if (((AccountSession) account).isActive()) {
                    ((AccountSession) account).waitForCredentials(context, TimeUnit.MINUTES.toSeconds(1));
                    consentManager.refreshAccount(authManager.getTrapController().asIdentity(account));
                }
            }
            // A final refresh with null follows the per-account ones, so it runs even when no
            // account is active.
            consentManager.refreshAccount(null);
            Telemetry.getInstance().logEvent("phnx_gp_ads_id_change_is_handled", null);
        } else {
            if (!authManager.getAppLifecycleManager().isResumed()) {
                for (Account2 account : accounts) {
                    if (((AccountSession) account).isActive()) {
                        ((AccountSession) account).waitForCredentials(context, TimeUnit.MINUTES.toSeconds(1));
                        authManager.getTrapController().requestPrivacyRefresh(context, (AccountSession) account);
                    }
                }
                authManager.getTrapController().requestPrivacyRefresh(context, null);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    interface CompletionCallback {
        void onComplete();
    }
}
