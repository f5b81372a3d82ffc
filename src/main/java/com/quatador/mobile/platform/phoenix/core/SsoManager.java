/*
 * Syncs single sign-on state for every stored account on a background task, sending started and
 * finished broadcasts to the app's own package around the sync. CacheRefreshTask drives the flow:
 * optional account recovery, a cookie request when needed, per-account SSO, auto sign-in on the
 * main thread, then saving cached accounts. Each account takes one of two paths depending on
 * whether it has both a session id and a device secret; both paths turn asynchronous callbacks
 * into blocking steps with a ConditionVariable, so they must not run on the main thread. The
 * ssoSucceeded field is shared between callbacks and the waiting thread, and previousUsername, set
 * by startCacheRefresh, is compared with the current username after the sync.
 */
package com.quatador.mobile.platform.phoenix.core;

import app.util2.MainThreadRunner;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for managing various high-level SSO cases.
 */
public class SsoManager {
    /**
     * Runs the whole refresh off the main thread; params must be this SsoManager and then a
     * Context, in that order, as startCacheRefresh passes them.
     */
    static class CacheRefreshTask extends AsyncTask<Object, Void, Void> {
        private static void refreshAccountsSilently(SsoManager ssoManager, Context context) {
            ssoManager.updateNotifications(context, true);
        }

        @Override
        protected Void doInBackground(Object... params) {
            final SsoManager ssoManager = (SsoManager) params[0];
            final Context context = (Context) params[1];
            boolean forceSync = false;
            AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
            // When the authenticator changed and no accounts remain, accounts are recovered and
            // the sync is forced, which also makes each session-based sync log recovery events.
            if (AuthenticatorMonitor.hasChangedAuthenticatorWithNoAccounts(context)) {
                authManager.recoverAccounts();
                forceSync = true;
            }

            ssoManager.broadcastSsoStarted(context);

            ssoManager.refreshAccountIfNeeded(context);
            ssoManager.syncAllAccounts(context, forceSync);
            // After a forced sync the cached username becomes current again, but only if one was
            // cached.
            if (forceSync) {
                String cachedUsername = authManager.getCachedUsername();
                if (!TextUtils.isEmpty(cachedUsername)) {
                    AccountUtils.setCurrentUsername(context, cachedUsername);
                }
            }
            MainThreadRunner.runOnMainThread(new Runnable() {
                public void run() {
                    refreshAccountsSilently(ssoManager, context);
                }
            });
            ssoManager.broadcastSsoFinished(context);
            authManager.saveCachedAccounts();
            // While the authenticator monitor reports a change in progress, the cached account
            // list just saved is removed again from the preferences.
            if (AuthenticatorMonitor.isInProgress()) {
                AuthUtils.AppLockPrefs.removeFromPhoenixPrefs(context, "phnx_cached_accounts_list");
            }
            return null;
        }
    }

    /**
     * Username read when the refresh started; broadcastSsoFinished and hasUsernameChanged compare
     * the current username against it.
     */
    private String previousUsername;
    /**
     * Written by the SSO callbacks and read by the waiting thread after lock.block(); each SSO
     * attempt resets it to false first.
     */
    boolean ssoSucceeded;

    // ------ private methods ------

    private void ssoFromAsdk(final Context context, final Account2 account) {
        final Telemetry telemetry = Telemetry.getInstance();
        final AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
        // An account with no device secret is skipped entirely, with no start event and no
        // duration logged.
        if (TextUtils.isEmpty(((AccountSession) account).getDeviceSecret())) {
            return;
        }
        // Signs in through loginWithSso, then on success exchanges credentials and runs the legacy
        // refresh, waiting for each step before the next; the total time is logged as p_dur
        // whatever the outcome.
        final long startTime = System.currentTimeMillis();
        final ConditionVariable lock = new ConditionVariable();
        ssoSucceeded = false;
        telemetry.logEvent("asdk_to_phnx_sso_start", null);
        ((AccountSession) account).loginWithSso(context, new SuccessCallback() {
            @Override
            public void onSuccess() {
                telemetry.logEvent("asdk_to_phnx_sso_success", null);
                // An account that is not V2-enabled is signed out again and the sync counts as
                // failed.
                if (!((AccountSession) account).isV2Enabled()) {
                    telemetry.logEvent("asdk_to_phnx_sso_disable", null);
                    ((AccountSession) account).signOutAccount(context, new AccountRemovalCallback() {
                        @Override
                        public void onComplete() {
                            lock.open();
                            ssoSucceeded = false;
                        }

                        @Override
                        public void onRemoveRequested(Runnable onConfirmation) {
                            // Runs the removal confirmation at once, without waiting on anyone,
                            // before releasing the waiting thread.
                            onConfirmation.run();
                            lock.open();
                            ssoSucceeded = false;
                        }
                    }, true);
                } else {
                    ssoSucceeded = true;
                    lock.open();
                }
            }

            @Override
            public void onError(int errorCode) {
                telemetry.logError("asdk_to_phnx_sso_failure", errorCode, null);
                lock.open();
                ssoSucceeded = false;
            }
        });
        // Waits until a callback opens the lock; close() resets it so the next block() waits for
        // the next step instead of returning at once.
        lock.block();
        lock.close();
        if (ssoSucceeded) {
            ((AccountSession) account).exchangeCredentials(context, new SuccessCallback() {
                @Override
                public void onSuccess() {
                    lock.open();
                    String pushToken = authManager.getPushToken();
                    if (TextUtils.isEmpty(pushToken)) {
                        Telemetry.getInstance().logMessage("phnx_push_token_get_with_null_or_empty_SSOManager_asdkToPhoenixSSO", pushToken);
                    }
                    authManager.registerDeviceForAccount(account, true);
                    broadcastAccountChanged(account, context);
                }

                @Override
                public void onError(int errorCode) {
                    lock.open();
                }
            });
            lock.block();
            lock.close();
            // The legacy refresh runs whatever the exchange's outcome, since only the sign-in
            // result gates this block.
            account.refreshLegacy(context, new LegacySuccessCallback() {
                @Override
                public void onSuccess() {
                    lock.open();
                }

                @Override
                public void onError(int errorCode) {
                    lock.open();
                }
            });
            lock.block();
        }
        long duration = System.currentTimeMillis() - startTime;
        Map<String, Object> data = new HashMap<>();
        data.put("p_dur", duration);
        Telemetry.getInstance().logEvent("phnx_asdk_to_phoenix_sso_time", data);
    }

    private void broadcastAccountChanged(Account2 account, Context context) {
        Intent sessionExistsIntent = new Intent("com.quatador.mobile.phoenix.account.set.changed");
        sessionExistsIntent.putExtra("username", account.getUsername());
        sessionExistsIntent.setPackage(context.getPackageName());
        context.sendBroadcast(sessionExistsIntent);
    }

    /**
     * Refreshes credentials once, then exchanges them and, when the auth manager's account-type
     * check passes and the account has no device secret, calls loginToAsdk, blocking on each step
     * as ssoFromAsdk does. isRecovery changes only which telemetry events are logged.
     */
    private void ssoPhoenixToPhoenix(final Context context, final Account2 account, final boolean isRecovery) {
        final AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
        final Telemetry telemetry = Telemetry.getInstance();
        long startTime = System.currentTimeMillis();
        ssoSucceeded = false;
        final ConditionVariable lock = new ConditionVariable();
        telemetry.logEvent("phnx_to_phnx_sso_start", null);
        ((AccountSession) account).refreshCredentialsOnce(context, new SuccessCallback() {
            @Override
            public void onSuccess() {
                if (isRecovery) {
                    telemetry.logEvent("phnx_authenticator_recovery_success", null);
                } else {
                    telemetry.logEvent("phnx_to_phnx_sso_success", null);
                }
                if (!((AccountSession) account).isV2Enabled()) {
                    telemetry.logEvent("phnx_to_phnx_sso_disable", null);
                    ((AccountSession) account).signOutAccount(context, new AccountRemovalCallback() {
                        @Override
                        public void onComplete() {
                            lock.open();
                            ssoSucceeded = false;
                        }

                        @Override
                        public void onRemoveRequested(Runnable onConfirmation) {
                            onConfirmation.run();
                            lock.open();
                            ssoSucceeded = false;
                        }
                    }, true);
                } else {
                    ssoSucceeded = true;
                    lock.open();
                }
            }

            @Override
            public void onError(int errorCode) {
                if (isRecovery) {
                    telemetry.logError("phnx_authenticator_recovery_fail", errorCode, null);
                } else {
                    telemetry.logError("phnx_to_phnx_sso_failure", errorCode, null);
                }
                lock.open();
                ssoSucceeded = false;
            }
        });
        lock.block();
        lock.close();
        if (ssoSucceeded) {
            ((AccountSession) account).exchangeCredentials(context, new SuccessCallback() {
                @Override
                public void onSuccess() {
                    lock.open();
                    broadcastAccountChanged(account, context);
                }

                @Override
                public void onError(int errorCode) {
                    lock.open();
                }
            });
            lock.block();
            lock.close();

            if (authManager.isYahooAccountType() && TextUtils.isEmpty(((AccountSession) account).getDeviceSecret())) {
                ((AccountSession) account).loginToAsdk(context, new SuccessCallback() {
                    @Override
                    public void onSuccess() {
                        lock.open();
                    }

                    @Override
                    public void onError(int errorCode) {
                        lock.open();
                    }
                });
                lock.block();
            }
        }
        long duration = System.currentTimeMillis() - startTime;
        Map<String, Object> data = new HashMap<>();
        data.put("p_dur", duration);

        Telemetry.getInstance().logEvent("phnx_phoenix_to_phoenix_sso_time", data);
    }

    /**
     * For the account type the auth manager checks, asks for cookies when none are cached and
     * waits; it relies on broadcastCookieRequest opening the given lock to resume.
     */
    void refreshAccountIfNeeded(Context context) {
        AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
        if (!authManager.isYahooAccountType()) {
            return;
        }
        ConditionVariable lock = new ConditionVariable();
        String cookie = authManager.getCookieString();
        if (TextUtils.isEmpty(cookie)) {
            authManager.broadcastCookieRequest(null, lock);
            lock.block();
        }
    }

    /**
     * Stores the username at start for later comparison, then starts the background task and
     * returns at once.
     */
    @Deprecated
    public void startCacheRefresh(Context context) {
        previousUsername = AccountUtils.getStoredUsername(context);
        new CacheRefreshTask().execute(this, context);
    }

    void broadcastSsoFinished(Context context) {
        Intent ssoFinishedIntent = new Intent("com.quatador.mobile.phoenix.accounts.sso.finished");
        String username = AccountUtils.getCurrentUsername(context);
        // Adds previous_username only when a name was stored at start and differs from the current
        // one, e.g. "ann" before and "bob" now; a null current name also counts as different.
        if (!TextUtils.isEmpty(previousUsername) && !previousUsername.equals(username)) {
            ssoFinishedIntent.putExtra("previous_username", previousUsername);
        }
        ssoFinishedIntent.setPackage(context.getPackageName());
        context.sendBroadcast(ssoFinishedIntent);
    }

    void broadcastSsoStarted(Context context) {
        Intent ssoStartedIntent = new Intent("com.quatador.mobile.phoenix.accounts.sso.started");
        ssoStartedIntent.setPackage(context.getPackageName());
        context.sendBroadcast(ssoStartedIntent);
    }

    /**
     * Accounts are synced one at a time in list order, each sync blocking; only afterwards is a
     * privacy refresh requested, and only for active accounts with identity cookies.
     */
    void syncAllAccounts(Context context, boolean forced) {

        AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
        List<Account2> allAccounts = authManager.getAccountsWithoutToken();
        for (Account2 account : allAccounts) {
            this.syncAccount(context, account, forced);
        }
        for (Account2 account : allAccounts) {
            if (((AccountSession) account).hasIdentityCookies() && account.isActive()) {
                authManager.getTrapController().requestPrivacyRefresh(context, account);
            }
        }
    }

    /**
     * Accounts missing a session id or a device secret take the ssoFromAsdk path, which returns
     * early without a device secret, so only accounts with a device secret but no session id sign
     * in there.
     */
    void syncAccount(Context context, Account2 account, boolean forceSync) {
        final AccountSession accountSession = (AccountSession) account;
        String sessionId = accountSession.getSessionId();
        String deviceSecret2 = accountSession.getDeviceSecret();
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(deviceSecret2)) {
            ssoFromAsdk(context, account);
        } else {
            ssoPhoenixToPhoenix(context, account, forceSync);
        }
    }

    void updateNotifications(Context context, boolean forceSync) {
        AutoSignInManager.signInAutomatically(context, forceSync);
    }

    /**
     * True only when a current username exists and differs from the one stored at start; a null or
     * empty current name gives false.
     */
    boolean hasUsernameChanged(Context context) {
        String username = AccountUtils.getCurrentUsername(context);
        return !TextUtils.isEmpty(username) && !username.equals(previousUsername);
    }
}
