/*
 * Drives the account trap flow: after sign-in it fetches an account's trap policy in the
 * background, stores the result on the session, and builds the dialog and activity intent that
 * present a trap. Fetch scheduling and both fetch callbacks run on the main looper through the
 * shared Handler, so this class changes pendingAccounts, which blocks duplicate fetches per
 * username, only on that thread. It also asks the privacy manager to resolve a trap link and
 * reports the outcome through telemetry and a local broadcast.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import privacy.ConsentManager;
import privacy.PrivacyAccount;
import privacy.PrivacyLinkListener;
import privacy.PrivacyManager2;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manager to control FIDO Trap Screen and functionality.
 */
class TrapManager {
    /**
     * Main-thread handler; every change to pendingAccounts in this class is posted through it.
     */
    Handler handler;
    /**
     * Usernames with a trap fetch in flight. A username is added before its task starts and
     * removed when the callback runs, on success or failure.
     */
    Set<String> pendingAccounts;

    TrapManager() {
        this.handler = new Handler(Looper.getMainLooper());
        this.pendingAccounts = new HashSet<>();
    }

    private static void dismissDialog(NotificationDialogFragment dialog, View v) {
        dialog.dismiss();
    }
    private void onEnableClickedView(NotificationDialogFragment dialog, Intent trapIntent, View v) {
        onEnableClicked(dialog, trapIntent);
    }

    /**
     * Reached only through scheduleFetch, so it runs on the main looper.
     */
    private void fetchAccountTraps(final AccountSession account, Context context) {
        String username = account.getUsername();

        // Account credential not expired or already pending
        if (!account.isCredentialsExpired() || pendingAccounts.contains(username)) {
            return;
        }

        Telemetry.getInstance().logEvent("phnx_trap_retrieval_account_fetch_start", null);
        // Add account to ongoing request list;
        pendingAccounts.add(username);

        // Call account traps api
        createFetchTask(createFetchCallback(account))
                .execute(context, username, account.getAccountType());
    }

    private void onEnableClicked(NotificationDialogFragment dialog, Intent trapIntent) {
        Telemetry.getInstance().logEvent("phnx_fido_trap_enable_clicked", null);
        // The intent is started only while the dialog is attached to an activity; the dialog is
        // dismissed either way.
        if (dialog.getActivity() != null) {
            dialog.getActivity().startActivity(trapIntent);
        }
        dialog.dismiss();
    }

    /**
     * Button 1 only dismisses the dialog; button 2 opens the trap screen through onEnableClicked.
     * The intent is built up front so the listener captures it.
     */
    NotificationDialogFragment createTrapDialog(final Activity activity, Account2 account, FidoTrapPolicy.FidoTrapInfo info) {
        final Intent trapIntent = this.buildTrapIntent(activity, account, info);

        final NotificationDialogFragment dialog = DialogUtils.buildDialogModelWithButtons(
                info.getTitle(),
                info.getMessage(),
                info.getSubtitle(),
                PhoenixResourceIds.trapDialogIcon,
                PhoenixResourceIds.trapDialogIconColor,
                false,
                true,
                info.getButton1Text(),
                null,
                info.getButton2Text(),
                null);

        dialog.setButton1Listener(v -> dismissDialog(dialog, v));

        dialog.setButton2Listener(v ->  onEnableClickedView(dialog, trapIntent, v));
        return dialog;
    }

    /**
     * The trap URL is rebuilt through ApiUriBuilder to add theming parameters before it goes into
     * the intent. The username is set only for a non-null account, and the trap type is always
     * account.
     */
    Intent buildTrapIntent(Context context, Account2 account, FidoTrapPolicy.FidoTrapInfo info) {
        Uri uri = Uri.parse(info.getUrl());

        TrapActivity.TrapIntentBuilder intentBuilder = new TrapActivity.TrapIntentBuilder()
                .setUrl(new ApiUriBuilder(uri.buildUpon()).buildThemedUri(context).build().toString());

        if (account != null) {
            intentBuilder.setUserName(account.getUsername());
        }
        intentBuilder.setTrapType("account");

        return intentBuilder.createIntent(context);
    }

    /**
     * signInUrl is the identity provider URL with /signIn appended, and doneUrl is the dismiss
     * URL; both go with privacy link requests.
     */
    Map<String, String> getTrapUrlParams(Context context) {
        Map<String, String> params = new HashMap();
        params.put("signInUrl", BaseWebViewActivity.getIdpUrl(context) + "/signIn");
        params.put("doneUrl", BaseWebViewActivity.getDismissUrl(context));

        return params;
    }

    /**
     * Returns the account as a privacy identity only when it has a non-empty identity access
     * token; a null account or missing token gives null. The cast assumes any non-null account is
     * an AccountSession.
     */
    PrivacyAccount asIdentity(Account2 account) {
        return (account != null && !TextUtils.isEmpty(((AccountSession) account).getIdentityAccessToken())) ?
                account :
                null;
    }

   /**
    * Fetch account traps operation.
    */
    void handleSignIn(Context context, Account2 account) {
        scheduleFetch(context, (AccountSession) account);
    }

    /**
     * Posting defers the fetch to the main looper even when called from it, so the pending check
     * and add happen on that thread.
     */
    void scheduleFetch(final Context context, final AccountSession account) {
        handler.post(() -> fetchAccountTraps(account, context));
    }

    /**
     * Fetch url for link from Privacy.
     */
    void fetchPrivacyUri(final Context context, PrivacyAccount identity, final Account2 account) {
        // One locale-tagged telemetry map serves both listener outcomes and gets the result fields
        // before logging.
        final Map<String, Object> map = Telemetry.putLocale(null);

        PrivacyLinkListener listener = new PrivacyLinkListener() {
            @Override
            public void onLinkResolved(Uri uri) {
                // A null or empty URI logs p_code 1 and sends no broadcast. A real URI logs 0 and
                // broadcasts the trap action, tagged with the username when an account was given.
                if (uri == null || uri.equals(Uri.EMPTY)) {
                    map.put("p_code", 1);
                    map.put("p_msg", "Empty URI Fetched");
                } else {
                    TrapBroadcastIntentBuilder trapIntentBuilder = new TrapBroadcastIntentBuilder();

                    if (account != null) {
                        trapIntentBuilder.setUsername(account.getUsername());
                    }

                    map.put("p_code", 0);
                    map.put("p_msg", "Valid URI Fetched");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(trapIntentBuilder.toIntent());
                }
                Telemetry.getInstance().logEvent("phnx_trap_retrieval_privacy_fetch_success", map);
            }

            @Override
            public void onError(Exception exception) {
                map.put("p_e_msg", exception.getMessage());
                Telemetry.getInstance().logEvent("phnx_trap_retrieval_privacy_fetch_failure", map);
            }
        };

        Map<String, String> params = getTrapUrlParams(context);

        PrivacyManager2 manager = ConsentManager.getInstance(context);
        manager.sendRequest(identity, params, listener);
    }

    /**
     * Returns null when the session has no stored policy; otherwise returns the first trap in the
     * policy's list.
     */
    FidoTrapPolicy.FidoTrapInfo getFirstTrap(AccountSession account) {
        FidoTrapPolicy policy = account.getAccountTraps();
        if (policy != null) {
            return policy.getTraps().get(0);
        }

        return null;
    }

    /** Builds the broadcast intent announcing a trap, optionally tagged with a username. **/
    static class TrapBroadcastIntentBuilder {
        private static final String USERNAME_KEY = "username";
        private static final String TRAP_INTENT_ACTION = "com.quatador.mobile.phoenix.trap";

        private String username;

        /**
         * The username extra is added only when it is non-null and not blank, so receivers must
         * handle its absence.
         */
        public Intent toIntent() {
            Intent intent = new Intent(TRAP_INTENT_ACTION);

            if (username != null && username.trim().length() != 0) {
                intent.putExtra(USERNAME_KEY, username);
            }

            return intent;
        }

        public TrapBroadcastIntentBuilder setUsername(String username) {
            this.username = username;
            return this;
        }
    }

    /**
     * Each fetch needs a new task, since an AsyncTask instance can execute only once.
     */
    AuthenticationTrapTask createFetchTask(AuthenticationTrapTask.TrapCallback callback) {
        return new AuthenticationTrapTask(callback);
    }

    AuthenticationTrapTask.TrapCallback createFetchCallback(final AccountSession account) {
        return new AuthenticationTrapTask.TrapCallback() {
            // Clears the pending mark so a later sign-in can fetch again, and sets the next check
            // time to now plus the retry delay. For example, with now at 1,000 and a 500 ms delay,
            // the stored time is 1,500.
            private void handleFailure(AccountSession account, int errorCode) {
                pendingAccounts.remove(account.getUsername());
                long retryDelay = FidoTrapPolicy.RETRY_DELAY_MILLIS;

                account.setAccountTrapsCheckTime(new Date(System.currentTimeMillis() + retryDelay).getTime());

                Telemetry.getInstance().logError(
                        "phnx_trap_retrieval_account_fetch_failure",
                        errorCode,
                        "fetch account traps api call failed");
            }

            private void handleSuccess(AccountSession account, FidoTrapPolicy policy) {
                pendingAccounts.remove(account.getUsername());
                account.setAccountTraps(policy);

                Telemetry.getInstance().logEvent("phnx_trap_retrieval_account_fetch_success", null);
            }

            // Both outcomes are posted to the main looper, whatever thread the task calls back on,
            // so pendingAccounts and the session are updated there.
            @Override
            public void onError(int errorCode) {
                handler.post(() -> handleFailure(account, errorCode));
            }

            @Override
            public void onSuccess(FidoTrapPolicy policy) {
                handler.post(() -> handleSuccess(account, policy));
            }
        };
    }

    /**
     * Looks up the account by username and saves the params under its privacy identity, which is
     * null if the account has no identity token.
     */
    void updateAccount(Context context, String username, Map<String, String> params) {
        AuthManager manager = (AuthManager) AuthManager.getInstance(context);
        Account2 account = manager.getAccountByUsername(username);

        PrivacyManager2 privacyManager = ConsentManager.getInstance(context);
        privacyManager.saveParams(asIdentity(account), params);
    }

    void requestPrivacyRefresh(final Context context, Account2 account) {
        final PrivacyAccount identity = asIdentity(account);
        final Map<String, String> trapParams = getTrapUrlParams(context);
        final PrivacyManager2 manager = ConsentManager.getInstance(context);

        // Once a link resolves, the refreshing flag for that identity is cleared.
        manager.sendRequest(identity, trapParams, new PrivacyLinkListener() {
            public void onError(Exception exception) {
            }

            public void onLinkResolved(Uri uri) {
                manager.setRefreshing(identity, false);
            }
        });
    }
}
