/*
 * Background job that carries out the actions of an account's authentication notification. Each
 * work item names the account by guid, which is kept in a field that every later lookup through
 * getAccount reads, so onHandleWork must set it first. Yes and no actions cancel the notification
 * and post the chosen path. A 401 or 403 triggers one credential exchange and a single retry, and
 * other failures post an error notification. Ack actions post delivery stats built from device and
 * notification settings.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

import java.net.HttpURLConnection;

import analytics.AnalyticsUtil;

public class AccountKeyAuthService extends JobIntentService {

    private String path;
    String guid;

    /**
     * Keeps only the path and query of the given URI and rebuilds it as https on the configured
     * server host before adding the base API parameters.
     */
    private String buildUrl(String uri) {
        Uri parsedUri = Uri.parse(uri);
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority(new ServerConfig(getApplicationContext()).getHost())
                .appendEncodedPath(Uri.parse(uri).getEncodedPath())
                .encodedQuery(parsedUri.getEncodedQuery());

        uriBuilder = new ApiUriBuilder(uriBuilder).buildBaseUri(getApplicationContext());
        return uriBuilder.build().toString();
    }

    /**
     * Every enqueue for this service uses the same job id, as JobIntentService expects for one
     * service class.
     */
    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, AccountKeyAuthService.class, 1000, work);
    }

    private AccountSession getAccount() {
        return (AccountSession)((AuthManager) AuthManager.getInstance(this)).findAccountByGuid(guid);
    }
    @Override
    protected void onHandleWork(Intent intent) {
        if (getApplicationContext() == null) {
            return;
        }
        String action = intent.getAction();
        if (intent.getAction() == null) {
            PhoenixUtils.Logger2.debug("AccountKeyAuthService", "Missing action in intent");
            return;
        }

        guid = intent.getStringExtra("guid");
        if (app.util2.Utils.isNullOrBlankOrNullText(guid)) {
            PhoenixUtils.Logger2.debug("AccountKeyAuthService", "Missing guid");
            return;
        }

        // The action and guid must both be present. Yes and no actions also record the path used
        // by showNotification, and an unknown account stops before the notification is cancelled.
        if ("com.yahoo.android.account.auth.yes".equals(action) || "com.yahoo.android.account.auth.no".equals(action)) {
            path = intent.getStringExtra("path");

            AccountSession account = getAccount();
            if (account == null) {
                return;
            }

            AuthNotificationHelper.cancelAuthNotification(getApplicationContext(), account.getGuid());
            handleYesNo(intent.getStringExtra("actionPath"));
        } else if ("com.yahoo.android.account.auth.ack".equals(action)) {
            handleAck(intent.getStringExtra("ackPath"), intent.getBooleanExtra("isExpired", false));
        }
    }

    /**
     * Priority is set only on API 26 and up when the auth notification channel exists, because
     * channel importance exists only there.
     */
    AuthNotificationStats.StatsEntry buildRequestParams(boolean expired, Context context) {
        AuthNotificationStats.StatsEntry params = new AuthNotificationStats.StatsEntry()
                .setExpired(expired)
                .setNetwork(AnalyticsUtil.getDeviceIdentifier(context))
                .setNotif(UiUtils.areNotificationsEnabled(context))
                .setTimestamp(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= 26 && AuthNotificationHelper.hasNotificationChannel(context)) {
            params.setPriority(AuthNotificationHelper.getChannelImportance(context));
        }
        return params;
    }

    /**
     * Retries with canRefresh false, so a second 401 or 403 shows an error instead of refreshing
     * again.
     */
    void refreshAndRetry(final String href) {
        AccountSession account = getAccount();
        if (account == null) {
            return;
        }

        account.exchangeCredentials(getApplicationContext(), new SuccessCallback() {
            @Override
            public void onSuccess() {
                sendYesNoResponse(href,false);
            }

            @Override
            public void onError(int errorCode) {
                showNotification(getResources().getString(StringResourceIds.genericError));
            }
        });
    }

    void handleAck(String ackPath, boolean isExpired) {
        sendAuthRequest(ackPath, isExpired);
    }

    void handleYesNo(String yesNoPath) {
        if (!app.util2.Utils.isNullOrBlankOrNullText(yesNoPath)) {
            sendYesNoResponse(yesNoPath, true);
        } else {
            PhoenixUtils.Logger2.debug("AccountKeyAuthService", "Missing yesNoPath");
        }
    }

    /**
     * Posts an empty JSON object with the account's auth headers and the device id. A response
     * carrying a non-empty error field also produces the generic error notification.
     */
    void sendYesNoResponse(String yesNoPath, boolean canRefresh) {
        AccountSession account = getAccount();
        if (account == null) {
            return;
        }
        account.waitForCredentials(getApplicationContext(), 0L);
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority(new ServerConfig(getApplicationContext()).getHost())
                .appendEncodedPath(Uri.parse(yesNoPath).getEncodedPath())
                .appendQueryParameter("device_id", PhoenixUtils.DeviceInfo.getDeviceId(getApplicationContext()));

        uriBuilder = new ApiUriBuilder(uriBuilder).buildBaseUri(getApplicationContext());
        String url = uriBuilder.build().toString();

        String response;
        JSONObject json = new JSONObject();

        try {
            response = AccountHttpClient.getInstance(getApplicationContext()).postJson(getApplicationContext(), url, account.getAuthHeaders(getApplicationContext()), json.toString());
        } catch (HttpResponseException httpResponseException) {
            if (canRefresh && (httpResponseException.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN || httpResponseException.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                refreshAndRetry(yesNoPath);
            } else {
                showNotification(getResources().getString(StringResourceIds.genericError));
            }
            return;
        }

        ErrorResponse errorResponse = ErrorResponse.fromJson(response);
        if (errorResponse != null && !TextUtils.isEmpty(errorResponse.getError())) {
            showNotification(getResources().getString(StringResourceIds.genericError));
        }
    }

    /**
     * A blank path or an unknown account sends nothing. The stats are reset after a successful
     * post and record the exception on failure.
     */
    void sendAuthRequest(final String ackPath, final boolean expired) {
        if (TextUtils.isEmpty(ackPath)) {
            return;
        }

        AccountSession account = getAccount();

        if (account == null) {
            return;
        }

        AuthNotificationStats stats = new AuthNotificationStats(getApplicationContext(), guid, buildRequestParams(expired, getApplicationContext()));

        String url = buildUrl(ackPath);
        try {
            AccountHttpClient.getInstance(getApplicationContext()).postJson(getApplicationContext(), url, account.getAuthHeaders(getApplicationContext()), stats.toJsonString());
            stats.reset();
        } catch (HttpResponseException httpResponseException) {
            stats.recordFailure(httpResponseException);
        }
    }

    /**
     * The notification id is derived from the guid, so each account has one auth notification
     * slot. The service has no activity task, so the intent starts a new, cleared task.
     */
    void showNotification(String pushMessage) {
        Intent intent = new Intent(this, AccountKeyNotificationActivity.class);
        AccountSession account = getAccount();
        if (account == null) {
            return;
        }
        intent.putExtra("userName", account.getUsername());
        intent.putExtra("channel", "push");
        intent.putExtra("path", path);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        NotificationCompat.Builder builder = NotificationIntentFactory.createNotificationBuilder(this, intent, guid, pushMessage);
        int notificationId = AuthNotificationHelper.authNotificationId(guid);

        String username = account.getEmail();
        AuthNotificationHelper.showAuthNotification(getApplicationContext(), notificationId, username, builder);
    }
}
