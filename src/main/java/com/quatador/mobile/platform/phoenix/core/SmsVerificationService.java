package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the network requests that send an SMS verification code and verify the code
 * entered by the user.
 */
public class SmsVerificationService extends JobIntentService {

    SmsRetrieverHelper sendCodeRequest;

    /**
     * Builds an https URL from the config host. Only the encoded path of requestPath is kept, so
     * any query in it is dropped before the builder passes through ApiUriBuilder.buildBaseUri.
     */
    private String buildUrl(Context context, ServerConfig config, String requestPath) {
        Uri.Builder builder = new Uri.Builder();
        builder = builder.scheme("https")
                .authority(config.getHost())
                .appendEncodedPath(Uri.parse(requestPath).getEncodedPath());
        builder = new ApiUriBuilder(builder).buildBaseUri(context);
        return builder.build().toString();
    }

    private String buildSendCodeUrl(Context context, ServerConfig config) {
        return buildUrl(context, config, "api/v3/users/@me/services/send_code");
    }

    private String buildVerifyCodeUrl(Context context, ServerConfig config) {
        return buildUrl(context, config, "api/v3/users/@me/services/verify_code");
    }

    /**
     * The action and extra keys must match those read in onHandleWork. The send action uses a
     * different prefix from the verify action.
     */
    static Intent createVerifyIntent(Context context, String username, String smsCode, String accountType) {
        Intent intent = new Intent(context, SmsVerificationService.class);
        intent.setAction("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.ACTION_VERIFY_CODE");
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.userName", username);
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.accountType", accountType);
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.code", smsCode);
        return intent;
    }

    /**
     * Start the service to carry out the send code action.
     *
     * @param context Context to enqueue the work from
     * @param username Username sent with the send code request
     * @param accountType Identifies the ServerConfig to use for the sendcode call
     */
    public static void enqueueSendCode(Context context, String username, String accountType) {
        Intent intent = new Intent(context, SmsVerificationService.class);
        intent.setAction("com.quatador.mobile.platform.phoenix.core.action.ACTION_SEND_CODE");
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.userName", username);
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.accountType", accountType);
        // JobIntentService needs one job id per service class, so both enqueue methods must keep
        // using 1001.
        enqueueWork(context, SmsVerificationService.class, 1001, intent);
    }

    /**
     * Start the service to perform verify code action.
     *
     * @param context Context to enqueue the work from
     * @param username Username sent with the verify code request
     * @param smsCode code the user has entered
     * @param accountType Identifies the ServerConfig to use for the verify call
     */
    public static void enqueueVerifyCode(Context context, String username, String smsCode, String accountType) {
        Intent intent = createVerifyIntent(context, username, smsCode, accountType);
        enqueueWork(context, SmsVerificationService.class, 1001, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Work is dropped without logging when there is no application context.
        if (getApplicationContext() == null) {
            return;
        }

        if (intent != null) {
            String action = intent.getAction();
            if ("com.quatador.mobile.platform.phoenix.core.action.ACTION_SEND_CODE".equals(action)) {
                String username = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.userName");
                // A missing username is only logged and no request is made.
                if (TextUtils.isEmpty(username)) {
                    Telemetry.getInstance().logEvent("phnx_sms_action_send_code_no_username", null);
                } else {
                    String accountType = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.accountType");
                    sendCode(username, accountType);
                }
            } else if ("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.ACTION_VERIFY_CODE".equals(action)) {
                String username = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.userName");
                String smsCode = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.code");
                // Both the code and the username are required. accountType is not checked and is
                // passed on even when null.
                if (TextUtils.isEmpty(smsCode)
                        || TextUtils.isEmpty(username)) {
                    Telemetry.getInstance().logEvent("phnx_sms_action_verify_code_missing_info", null);
                } else {
                    String accountType = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.accountType");
                    doVerifyCode(getApplicationContext(), username, accountType, smsCode);
                }
            }
        }
    }

    /**
     * @param phoneNumber a phone number to use in the request payload
     * @return JSONObject to use as the request body for the sendCode api call
     */
    JSONObject buildSendCodeBody(String phoneNumber) throws JSONException {
        JSONObject payload = new JSONObject();
        // The username argument is sent as the phone number with a plus prefixed. For example,
        // 15550100 becomes +15550100, so the value must not already start with a plus.
        payload.put("phoneNumber", "+" + phoneNumber);
        // email is always sent as an empty string
        payload.put("email", "");
        payload.put("appId", getApplicationContext().getPackageName());
        return payload;
    }

    SmsRetrieverHelper createSendCodeRequest(String phoneNumber) {
        return new SmsRetrieverHelper(phoneNumber);
    }

    /**
     * @param code the code provided by the user
     * @return JSONObject to use as the request body for the verifyCode api call
     */
    JSONObject buildVerifyCodeBody(String code) throws JSONException {
        JSONObject payload = new JSONObject();
        // The payload will always contain the code and the reference
        payload.put("code", code.trim());
        // Comes from the latest successful send code response, or is empty if none is stored.
        payload.put("referenceId", getReferenceId(getApplicationContext()));
        return payload;
    }

    AuthRequestClient getClient() {
        return AuthRequestClient.create();
    }

    /**
     * Returns the stored id and clears it, so each id is used by one verify request. A null
     * context returns an empty string and clears nothing.
     */
    String getReferenceId(Context context) {

        if (context == null) {
            return "";
        }

        SharedPreferences preferences = AuthUtils.AppLockPrefs.getPhoenixPrefs(context);
        String referenceId = preferences.getString("com.quatador.mobile.platform.phoenix.core.referenceId", "");
        // Read the reference ID, then clear it
        saveReferenceId(context, "");
        return referenceId;
    }

    void sendCode(String username, String accountType) {
        // Create and start listening for the SMS, then initiate the network request
        // to cause the SMS to be sent.
        sendCodeRequest = createSendCodeRequest(username);
        sendCodeRequest.startListening(getApplicationContext());
        doSendCode(getApplicationContext(), username, accountType);
    }

    void saveReferenceId(Context context, String referenceId) {
        if (context == null) {
            return;
        }
        AuthUtils.AppLockPrefs.putPhoenixString(context, "com.quatador.mobile.platform.phoenix.core.referenceId", referenceId);
    }

    /**
     * Carries out the network request for the send code
     */
    void doSendCode(final Context context, String username, String accountType) {
        final String requestUrl = buildSendCodeUrl(context, InstanceCache.INSTANCE.getOrCreate(getApplicationContext(), accountType));
        JSONObject requestBody;
        try {
            requestBody = buildSendCodeBody(username);
        } catch (JSONException oops) {
            return;
        }
        AuthRequestClient.ResponseCallback responseCallback = new AuthRequestClient.ResponseCallback() {
            @Override
            public void onSuccess(String responseBody) {
                // Save the reference ID from the response body for the verify call
                if (responseBody != null) {
                    try {
                        Telemetry.getInstance().logEvent("phnx_sms_verification_send_code_success", null);
                        JSONObject responseJson = new JSONObject(responseBody);
                        // getString throws when referenceId is absent. That is only logged, and
                        // the previously stored id stays.
                        String referenceId = responseJson.getString("referenceId");
                        saveReferenceId(context, referenceId);
                    } catch (JSONException je) {
                        PhoenixUtils.Logger2.debug("SmsVerificationSvc", "Unable to parse the response body for sendCode call " + je.toString());
                    }
                }
            }

            @Override
            public void onError(int statusCode, HttpResponseException exception) {
                String description = exception == null ? null : exception.getMessage();
                Telemetry.getInstance().logError("phnx_sms_verification_send_code_failure", statusCode, description);
            }
        };

        getClient().post(context, username, requestUrl, requestBody, responseCallback);
    }

    /**
     * Carries out the network request for the verify code
     */
    void doVerifyCode(final Context context, final String username, String accountType, String smsCode) {
        final ServerConfig serverConfig = InstanceCache.INSTANCE.getOrCreate(getApplicationContext(), accountType);
        final JSONObject requestBody;
        try {
            // Building the body consumes the stored reference id even if the post later fails. A
            // retry therefore needs a new send code call.
            requestBody = buildVerifyCodeBody(smsCode);
        } catch (JSONException oops) {
            return;
        }
        final String verifyUrl = buildVerifyCodeUrl(context, serverConfig);
        AuthRequestClient authRequestClient = getClient();
        authRequestClient.post(context, username, verifyUrl, requestBody, new AuthRequestClient.ResponseCallback() {
            @Override
            public void onSuccess(String responseBody) {
                Telemetry.getInstance().logEvent("phnx_sms_verification_verify_code_success", null);
            }

            @Override
            public void onError(int statusCode, HttpResponseException exception) {
                String description = exception == null ? null : exception.getMessage();
                Telemetry.getInstance().logError("phnx_sms_verification_verify_code_failure", statusCode, description);
            }
        });
    }
}
