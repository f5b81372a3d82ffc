/*
 * Registers the device and app with the account's devices endpoint in the background.
 * doInBackground builds a JSON payload once, from device, notification, permission and carrier
 * details plus the stored push token. registerDevice then posts it with the session's auth
 * headers. A 401 or 403 on the first post triggers retryWithRefresh, which exchanges credentials
 * and posts the same payload once more with retries disabled. Nothing is reported back: a missing
 * account, a failed exchange and other HTTP errors all end silently.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceRegistrationTask extends AsyncTask<Object, Void, Void> {
    private String buildDevicesUrl(Context context, ServerConfig serverConfig) {
        Uri.Builder authority = new Uri.Builder().scheme("https").authority(serverConfig.getHost());
        // The path is appended in encoded form, so the @ is not escaped again.
        String encodedPath = Uri.parse("api/v3/users/@me/devices/apps").getEncodedPath();
        Uri.Builder builder = authority.appendEncodedPath(encodedPath);
        return new ApiUriBuilder(builder).buildBaseUri(context).build().toString();
    }

    private String getMobileCountryCode(Context context) {
        String networkOperator = getNetworkOperator(context);
        // The operator string begins with the three-digit country code. For example, "12345" gives
        // "123" here and "45" from getMobileNetworkCode, and an empty operator gives empty strings
        // for both.
        return TextUtils.isEmpty(networkOperator) ? "" : networkOperator.substring(0, 3);
    }

    private String getMobileNetworkCode(Context context) {
        String networkOperator = getNetworkOperator(context);
        return TextUtils.isEmpty(networkOperator) ? "" : networkOperator.substring(3);
    }

    private String getNetworkOperator(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
    }

    /**
     * A JSONException stops filling the object, and the fields already added are still returned.
     */
    String buildRegistrationPayload(Context context, String pushToken, boolean pushExpected) {
        JSONObject json = new JSONObject();
        try {
            json.put("src", "androidphnx");
            json.put("srcv", "8.40.0");
            json.put("deviceId", PhoenixUtils.DeviceInfo.getDeviceId(context));
            json.put("deviceType", PhoenixUtils.DeviceInfo.buildDeviceName());
            json.put("deviceName", PhoenixUtils.DeviceInfo.getDeviceName(context));
            json.put("pushToken", pushToken);
            json.put("appId", context.getPackageName());
            // Reports whether notifications are currently allowed for this app, independently of
            // the caller's pushExpected.
            json.put("pushEnabled", androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled());
            json.put("cameraEnabled", UiUtils.hasManifestPermission(context, "android.permission.CAMERA"));
            json.put("pushExpected", pushExpected);
            json.put("mobileNetworkCode", getMobileNetworkCode(context));
            json.put("mobileCountryCode", getMobileCountryCode(context));
            json.put("os_v", PhoenixUtils.DeviceInfo.getSdkVersion());
            json.put("deviceBrand", PhoenixUtils.DeviceInfo.getBrand());
            json.put("deviceManufacturer", PhoenixUtils.DeviceInfo.getManufacturer());
            json.put("deviceModel", PhoenixUtils.DeviceInfo.getModel());
        } catch (JSONException e) {
        }
        return json.toString();
    }

    @Override // android.os.AsyncTask
    protected Void doInBackground(Object... params) {
        Context context = (Context) params[0];
        String userName = (String) params[1];
        // Expects params in the order context, user name, Boolean pushExpected, server key. A null
        // or non-Boolean third value makes this line throw.
        boolean pushExpected = ((Boolean) params[2]).booleanValue();
        Object serverKeyArg = params[3];
        // The payload is built once here and reused as is by any retry, so the push token and
        // device state are read only once per task.
        registerDevice(context, userName, serverKeyArg instanceof String ? (String) serverKeyArg : "", buildRegistrationPayload(context, ((AuthManager) AuthManager.getInstance(context)).getPushToken(), pushExpected), true);
        return null;
    }

    void retryWithRefresh(final Context context, final String userName, final String payload, final String serverKey) {
        InstanceCache.INSTANCE.getOrCreate(context, serverKey);
        AccountSession accountSession = (AccountSession) AuthManager.getInstance(context).getAccountByUsername(userName);
        // With no account for the name, nothing is retried and nothing is reported.
        if (accountSession == null) {
            return;
        }
        accountSession.exchangeCredentials(context, new SuccessCallback() {
            @Override // com.quatador.mobile.platform.phoenix.core.SuccessCallback
            public void onError(int i) {
            }

            @Override // com.quatador.mobile.platform.phoenix.core.SuccessCallback
            public void onSuccess() {
                DeviceRegistrationTask.this.registerDevice(context, userName, serverKey, payload, false);
            }
        });
    }

    void registerDevice(Context context, String userName, String serverKey, String payload, boolean allowRetry) {
        ServerConfig serverConfig = InstanceCache.INSTANCE.getOrCreate(context, serverKey);
        AccountSession accountSession = (AccountSession) ((AuthManager) AuthManager.getInstance(context)).getAccountByUsername(userName);
        // Only a null session stops the post; no active-session or token check is made here.
        if (accountSession == null) {
            return;
        }
        // Called on both the first attempt and the retry, passing 0L, before the auth headers are
        // read.
        accountSession.waitForCredentials(context, 0L);
        try {
            AccountHttpClient.getInstance(context).postJson(context, buildDevicesUrl(context, serverConfig), accountSession.getAuthHeaders(context), payload);
        } catch (HttpResponseException e) {
            // Other status codes, and a 401 or 403 on the retry, are dropped without further
            // action.
            int responseCode = e.getResponseCode();
            // On an auth failure, refresh the credentials once and try again.
            if (allowRetry && (403 == responseCode || 401 == responseCode)) {
                retryWithRefresh(context, userName, payload, serverKey);
            }
        }
    }
}
