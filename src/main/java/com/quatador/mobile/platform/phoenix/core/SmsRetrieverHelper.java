/*
 * Starts the Google Play services SMS Retriever for one account and waits a bounded time for its
 * verification message. startListening asks the client to start. Its success listener registers
 * SmsReceiver, its failure listener records the error, and both open the ready condition. The
 * receiver turns each retriever broadcast into a SmsStatus, forwards a received message to
 * SmsVerificationService, and unregisters itself. waitForResult must follow startListening: it
 * blocks on ready, then polls status until the value stops reading "listening".
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Build;
import android.os.ConditionVariable;
import android.text.TextUtils;

import app.logging.AppLogger;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.auth.api.phone.SmsRetriever;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SmsRetrieverHelper {
    String accountId;
    /**
     * Opened by whichever start listener runs; waitForResult blocks on it before polling.
     */
    ConditionVariable ready;
    /**
     * Overwritten by the listeners and the receiver; the value "listening" keeps waitForResult
     * polling, and any other value ends the wait.
     */
    SmsStatus status;
    OnSuccessListener <Void> successListener;

    SmsReceiver smsReceiver;

    OnFailureListener failureListener;
    SmsRetrieverHelper() {
        ready = new ConditionVariable();
    }

    /**
     * The username is the key forwardCode uses to look up the account.
     */
    SmsRetrieverHelper(String username) {
        accountId = username;
        ready = new ConditionVariable();
    }

    // we need some code to take the success and failure feedback from Google and open ready
    private OnFailureListener createFailureListener() {
        return e -> onStartFailure(e);
    }

    private OnSuccessListener <Void> createSuccessListener(Context context) {
        return input -> onStartSuccess(context, input);
    }

    private void onStartFailure(Exception e) {
        Telemetry.getInstance().logEvent("phnx_sms_retriever_start_failure", null);
        status = new SmsStatus("status", e.toString());
        ready.open();
    }

    private void onStartSuccess(Context context, Void input) {
        status = new SmsStatus("status", "listening");
        Telemetry.getInstance().logEvent("phnx_sms_retriever_start_success", null);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        smsReceiver = new SmsReceiver();

        // From API 33 a receiver registered at runtime must state whether it is exported. It is
        // exported because the retriever broadcast comes from Play services, and the SEND
        // permission limits senders to holders of that permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(smsReceiver, intentFilter,
                    "com.google.android.gms.auth.api.phone.permission.SEND", null, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(smsReceiver, intentFilter,
                    "com.google.android.gms.auth.api.phone.permission.SEND", null);
        }
        // Opened only after registration, so the receiver is in place before waitForResult starts
        // polling.
        ready.open();
    }

    /**
     *  Wraps a single key/value pair in a JSON object string.
     *
     *  @return the JSON text, or an empty string if it cannot be built
     */

    String buildJson(String code, String usePhone) {
        // For example, buildJson("code", "true") yields {"code":"true"}; a null key makes put
        // throw JSONException, so the empty string is returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(code, usePhone);
            return jsonObject.toString();
        } catch (JSONException e) {
            AppLogger.errorThrowable("AccountSmsRetriever", e);
            return "";
        }
    }

    SmsRetrieverClient getSmsClient(Context context) {
        return SmsRetriever.getClient(context);
    }

    void startListening(Context context) {
        SmsRetrieverClient smsRetriever = getSmsClient(context);
        successListener = createSuccessListener(context);
        failureListener = createFailureListener();
        smsRetriever.startSmsRetriever().addOnSuccessListener(successListener)
                .addOnFailureListener(failureListener);
        // Set after the listeners are attached, and a listener that completes later replaces it.
        // If neither listener ever runs, this value stays, so waitForResult stops polling right
        // after its 15-second block.
        status = new SmsStatus("status", "not started listening");
    }

    void stopListening(Context context) {
        // unregisterReceiver throws IllegalArgumentException when the receiver is no longer
        // registered, for example after SmsReceiver unregistered itself on a message; that case is
        // only logged.
        if(smsReceiver != null) {
            try {
                context.unregisterReceiver(smsReceiver);
            } catch (IllegalArgumentException exp) {
                Telemetry.getInstance().logEvent("phnx_sms_retriever_stop", null);
            }
        }
        status = new SmsStatus("status", "not listening");
    }

    /**
     * Unlike stopListening, this does not catch IllegalArgumentException, so a second call for the
     * same receiver throws.
     */
    void unregisterReceiver(Context context) {
        context.unregisterReceiver(smsReceiver);
    }

    void forwardCode(Context context, String code) {
        AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
        Account2 account = authManager.getAccountByUsername(accountId);
        // Only an existing, active account gets the code, and the whole message text is passed as
        // the code.
        if (account != null && account.isActive()) {
            SmsVerificationService.enqueueVerifyCode(context, accountId, code, ((AccountSession) account).getAccountType());
        }
    }

    /**
     * Waits at most 15 s for a start result, then sleeps in 1 s steps while the status reads
     * "listening", for up to 20 steps. The longest wait is therefore about 35 s, and an interrupt
     * ends the polling at once.
     */
    void waitForResult() {
        ready.block(15*1000);
        int counter = 20;
        while(status.getValue().equals("listening") && counter > 0) {
            try {
                Thread.sleep(1000);
                --counter;
            } catch (InterruptedException exp) {
                counter = 0;
            }
        }
    }

    static class SmsStatus {
        private String key;
        private String value;

        SmsStatus(String k, String v) {
            key = k;
            value = v;
        }

        String getValue() {
            return value;
        }

        String getKey() {
            return key;
        }
    }

    /**
     * On success with a non-empty message, it stores and forwards the message and skips the error
     * telemetry. Every other status code is mapped to status text and logged with the code. The
     * receiver unregisters either way, but a null Status leaves it registered.
     */
    class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
                BaseBundle extras = intent.getExtras();
                if (extras == null) {
                    unregisterReceiver(context);
                    return;
                }
                // This local Status shadows the status field, so the field is written through
                // SmsRetrieverHelper.this.
                Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
                if (status != null) {
                    switch (status.getStatusCode()) {
                        case 0:
                            // Get SMS message contents
                            String message = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                            if (!TextUtils.isEmpty(message)) {
                                SmsRetrieverHelper.this.status = new SmsStatus("code", message);
                                forwardCode(context, message);
                                Telemetry.getInstance().logEvent("phnx_sms_retriever_received_sms", null);
                                unregisterReceiver(context);
                                return;
                            }
                            // An empty message falls through to the error telemetry with an empty
                            // p_e_msg; the "code" key also ends waitForResult's polling.
                            SmsRetrieverHelper.this.status = new SmsStatus("code", "");
                            break;
                        case 15:
                            SmsRetrieverHelper.this.status = new SmsStatus("status", "timed out");
                            break;
                        case 13:
                            SmsRetrieverHelper.this.status = new SmsStatus("status", "app collision");
                            break;
                        case 10:
                            SmsRetrieverHelper.this.status = new SmsStatus("status", "incorrect number of certificates");
                            break;
                        default:
                            // Codes without a specific text are stored as their decimal number,
                            // for example "7".
                            SmsRetrieverHelper.this.status = new SmsStatus("status", Integer.toString(status.getStatusCode()));
                            break;
                    }
                    // Every outcome except a received message is reported as an error
                    Map<String, Object> error = new HashMap<>();
                    error.put("p_e_msg", SmsRetrieverHelper.this.status.value);
                    error.put("error_code", status.getStatusCode());
                    Telemetry.getInstance().logEvent("phnx_sms_retriever_received_error", error);
                    unregisterReceiver(context);
                }
            }
        }
    }
}
