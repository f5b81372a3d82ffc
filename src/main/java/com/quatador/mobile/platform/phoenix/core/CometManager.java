/*
 * Registers a signed-in account for push messages on the "membership" channel and turns incoming
 * messages into QR or account-key tasks. registerAccountToComet2 builds a cookie header and passes
 * it, together with a register listener and a b_2 callback, to c_2.c("membership",
 * "membership").i(...). On ERR_OK, onRegisterComplete passes a "/membership/signin" tag set to the
 * registration and attaches a message listener. Any other result is logged as a failure. Incoming
 * messages go through DedupMessageListener first and are then routed by topic and category. The
 * b_2 callback renews the cookie by refreshing the account in refreshCookie.
 */
package com.quatador.mobile.platform.phoenix.core;

import Zc.c_2;

import android.content.Context;
import android.os.Handler;

import push.d_2;
import push.e_2;
import push.f_2;

import id.b_2;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class CometManager {

    private Handler mainHandler;

    CometManager(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }


    /**
     * Called through the listener from createRegisterListener. The error code comes from
     * registerOperationContext.a(), and only Zc.f_2.ERR_OK counts as success, which also sends the
     * success telemetry event.
     */
    private void onRegisterComplete(Context appContext, e_2 registerOperationContext, f_2 paramRegistration) {
        PhoenixUtils.Logger2.info("CometManager", "createCometRegisterListener.IRegisterOperationListener(:" + paramRegistration  + ").onComplete(RegisterOperationContext context, Registration registration), registerOperationContext.getErrorCode():" + registerOperationContext.a());
        if (registerOperationContext.a() == Zc.f_2.ERR_OK) {
            Set<String> tags = new HashSet<>();
            tags.add("/membership/signin");
            paramRegistration.m(tags, null);
            PhoenixUtils.Logger2.info("CometManager", "call NotificationService.getInstance(COMET_PRODUCER_ID, COMET_PRODUCER_KEY).\n                        listenToRegistration(registration, createCometMessageListener(appContext));");
            c_2.c("membership", "membership").f(paramRegistration, createMessageListener(appContext));
            Telemetry.getInstance().logEvent("phnx_account_key_comet_reg_success", null);
        } else {
            PhoenixUtils.Logger2.warn("CometManager", "Register account to Comet channel fail; registerOperationContext:" + registerOperationContext);
            Telemetry.getInstance().logMessage("phnx_account_key_comet_reg_failure", registerOperationContext.a().toString());
        }
    }

    /**
     * Each call creates a new task, so every routed message gets its own task instance.
     */
    AccountStatusTask createQrNotificationTask(Context context) {
        return new AccountStatusTask(context);
    }

    CheckYakStatusTask createAccountKeyTask(Context context) {
        return new CheckYakStatusTask(context);
    }

    /**
     * A message is handled only if it has both meta and data objects and the topic "auth";
     * anything else is dropped silently. For data {"category":"PHOENIXSDK_QR"}, basic info goes to
     * an AccountStatusTask. Any other category sends full auth info to a CheckYakStatusTask. Each
     * branch first records receipt under its own event name. A JSONException is only logged at
     * debug level. The returned wrapper filters out duplicates before this code sees a message.
     */
    d_2 createMessageListener(final Context context) {
        d_2 cometLister = new d_2() {
            @Override
            public void a(String userId, Zc.d_2 paramSubscriptionType, JSONObject jsonObject) {
                try {
                    PhoenixUtils.Logger2.info("CometManager", "createCometMessageListener(-this:" + this + ").IRegistrationMessageListener.onMessage(), JSONObject:" +
                            jsonObject + ", userId:" + userId + ", type:" + paramSubscriptionType);
                    JSONObject meta = jsonObject.optJSONObject("meta");
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (meta == null || data == null) {
                        return;
                    }
                    final String topic = meta.optString("topic");
                    // only messages with the "auth" topic are handled
                    if ("auth".equals(topic)) {
                        // check the category is QR or not
                        if ("PHOENIXSDK_QR".equals(data.optString("category"))) {
                            NotificationTracker.trackNotificationReceived(context, "phnx_qr_comet_notification_received", meta);
                            createQrNotificationTask(context).execute(AuthNotificationInfo.parseBasicInfo(data.toString()));
                        } else {
                            NotificationTracker.trackNotificationReceived(context, "phnx_account_key_notification_received_comet", meta);
                            createAccountKeyTask(context).execute(AuthNotificationInfo.parseAuthInfo(data.toString()));
                        }
                    }
                } catch (JSONException e) {
                    PhoenixUtils.Logger2.debug("CometManager", "JSONException while parsing message");
                }
            }
        };
        return new DedupMessageListener(cometLister, context);
    }

    hd.c_2 createRegisterListener(Context appContext, String guid) {
        return (result, registration) -> onRegisterComplete(appContext, result, registration);
    }

    /**
     * The header is the account's own cookie header followed directly by the session cookie for
     * its guid, with no separator added. The cast means the account must be an AccountSession.
     */
    String buildCookieHeader(final Context context, final Account2 account) {

        String yCookie = ((AccountSession) account).getCookieHeader();
        StringBuffer sb = new StringBuffer();
        sb.append(yCookie).append(PhoenixUtils.CookieUtils.getSessionCookie(context, account.getGuid()));

        return sb.toString();

    }

    /**
     * Looks up the account by guid and refreshes it. On success the callback receives a new id.g_2
     * built from the guid and a freshly built cookie header. On error it receives null for both
     * arguments.
     */
    void refreshCookie(final Context context, final String guid, final id.c_2 callback) {

        final Account2 account = ((AuthManager) AuthManager.getInstance(context)).findAccountByGuid(guid);
        account.refresh(context, new SuccessCallback() {
            @Override
            public void onSuccess() {
                String cookieHeader = buildCookieHeader(context, account);
                PhoenixUtils.Logger2.debug("CometManager", "getRefreshedCookie(account).account.refreshToken(), ICookiesExpired.ICookiesExpired(" +
                        guid + ", cb:" + callback + "); in account.refreshToken().onSuccess()");
                callback.a(new id.g_2(account.getGuid(), cookieHeader), null);
            }

            @Override
            public void onError(int errCode) {
                PhoenixUtils.Logger2.debug("CometManager", "getRefreshedCookie(account), ICookiesExpired.ICookiesExpired(" +
                        guid + ", cb:" + callback  + "); in account.refreshToken().onError(), errorCode:" + errCode);
                callback.a(null, null);
            }
        });
    }

    /**
     * Register account to Comet channel
     */
    void registerAccountToComet2(final Context appContext, final Account2 account) {
        // With no account there is nothing to register, so the method logs and returns.
        if (account == null) {
            PhoenixUtils.Logger2.debug("CometManager", "registerAccountToComet(account), RETURN account==null");
            return;
        }

        PhoenixUtils.Logger2.info("CometManager", "registerAccountToComet(account):"
                + account.getTcrumb() + ", account.getGUID():"
                + account.getGuid() + "; useNewEndpoint:" + isNewCometEndpointEnabled(appContext));
        // Build the ycookie and send it to register in comet
        final String cookieHeader = buildCookieHeader(appContext, account);
        final hd.c_2 cbRegisterComplete = createRegisterListener(appContext, account.getGuid());
        try {
            c_2.c("membership", "membership")
                    .i(new id.g_2(account.getGuid(), cookieHeader),
                                    Zc.d_2.PUSH,
                                    cbRegisterComplete, new b_2() {
                                @Override
                                public void a(final String guid, final id.c_2 callback) {
                                    PhoenixUtils.Logger2.info("CometManager", "registerAccountToComet(account), call getRefreshedCookie(context, guid, cb);, " +
                                    "ICookiesExpired.ICookiesExpired(" + guid + ", cookieRefresh:" + callback + "); :"
                                            + account.getTcrumb() + ", account.getGUID():" + account.getGuid());
                                    refreshCookie(appContext, guid, callback);
                                }
                            },
                            isNewCometEndpointEnabled(appContext));
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException during registration is not propagated; it is logged to
            // telemetry as an empty cookie failure.
            PhoenixUtils.Logger2.debug("CometManager", "registerAccountToComet(account):"
                    + account.getTcrumb() + ", ex:" + ex);
            Telemetry.getInstance().logMessage("phnx_account_key_comet_reg_failure", "empty yt cookie");
        }
    }

    /**
     * Reads USE_NEW_COMET_ENDPOINT, which RemoteConfig takes from the default snapshot with a
     * default of true.
     */
    boolean isNewCometEndpointEnabled(Context appContext) {
        return RemoteConfig.getInstance(appContext).isFeatureEnabled(RemoteConfig.FeatureFlag.USE_NEW_COMET_ENDPOINT);
    }

}
