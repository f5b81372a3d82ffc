/*
 * Sends account-authorized HTTP calls and recovers from rejected credentials by refreshing them
 * once. performRequest posts form data synchronously. When usePostfix is set, it hands a 500 or a
 * 401/403 to runWithRefresh, which blocks until exchangeCredentials reports back. The retry uses
 * fresh headers with usePostfix false, so it never recurses further. get and post send bearer
 * headers and report through a ResponseCallback, with one callback-based refresh and retry on
 * 401/403.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.os.ConditionVariable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;

import org.json.JSONObject;

/**
 * A client for making authorized http request
 */
public class AuthRequestClient {

    private static final long timeoutSeconds = TimeUnit.MINUTES.toSeconds(1);

    private AuthRequestClient() {

    }

    static AuthRequestClient create() {
        return new AuthRequestClient();
    }

    /**
     * Sends the form data with the given headers
     *
     * @param baseUrl    URL
     * @param headers    request headers
     * @param data       form data
     * @param usePostfix whether to refresh the credentials and retry once on a 500, 401 or 403
     * @return the status code
     */
    int performRequest(final Context context,
                       final AccountSession account,
                       final String baseUrl,
                       final Map<String, String> headers,
                       final Map<String, String> data,
                       final boolean usePostfix) {

        account.waitForCredentials(context, 0);

        try {
            int responseCode = AccountHttpClient.getInstance(context).postFormForCode(context, baseUrl, headers, data);
            // A 500 arrives as a returned code, not an exception, and still triggers one refresh
            // and retry. The retry replaces the caller's headers with freshly built auth headers.
            if (usePostfix && responseCode == 500) {
                return runWithRefresh(context, account, responseCode,
                        () -> sendAuthorized(context, account, baseUrl, data));
            }
            return responseCode;

        } catch (HttpResponseException e) {
            int responseCode = e.getResponseCode();

            // 401 and 403 arrive as HttpResponseException. With usePostfix false the code is
            // returned as is, which ends a retry chain.
            if (usePostfix && (403 == responseCode || 401 == responseCode)) {
                return runWithRefresh(context, account, responseCode,
                        () -> sendAuthorizedRetry(context, account, baseUrl, data));
            } else {
                return e.getResponseCode();
            }
        }
    }

    /**
     * Retry target for the 500 path. It rebuilds headers from the refreshed account and passes
     * usePostfix false, so a second failure is returned rather than refreshed again.
     */
    private int sendAuthorized(Context context, AccountSession account, String baseUrl, Map<String, String> data) {
        return performRequest(context, account, baseUrl, buildAuthHeaders(context, account), data, false);
    }

    /**
     * Same behavior as sendAuthorized, used for the 401/403 path.
     */
    private int sendAuthorizedRetry(Context context, AccountSession account, String baseUrl, Map<String, String> data) {
        return performRequest(context, account, baseUrl, buildAuthHeaders(context, account), data, false);
    }

    /**
     * Reports code 1 with a null exception when no account matches the username. On 401/403 it
     * refreshes through exchangeCredentials and retries once from the success callback. Any other
     * failure is passed straight to the callback.
     */
    void get(final Context context, final String username, final String baseUrl, final ResponseCallback callback) {
        final AccountSession account = (AccountSession) AuthManager.getInstance(context).getAccountByUsername(username);

        if (account == null) {
            if (callback != null) {
                callback.onError(1, null);
            }
            return;
        }

        account.waitForCredentials(context, 0);

        Headers headers = Headers.of(buildAuthHeaders(context, account));
        String response = null;

        try {
            response = AccountHttpClient.getInstance(context).get(context, baseUrl, headers);
            if (callback != null) {
                callback.onSuccess(response);
            }

        } catch (HttpResponseException e) {

            int responseCode = e.getResponseCode();

            if (HTTP_FORBIDDEN_OR_UNAUTHORIZED(responseCode)) {

                account.exchangeCredentials(context, new SuccessCallback() {

                    @Override
                    public void onSuccess() {
                        // The account is looked up again after the refresh instead of reusing the
                        // captured one. An account that has disappeared is reported as code 1.
                        AccountSession accountSession = (AccountSession) AuthManager.getInstance(context).getAccountByUsername(username);

                        if (accountSession == null) {
                            if (callback != null) {
                                callback.onError(1, null);
                            }
                            return;
                        }

                        // Retry with new credentials.
                        String resultString = null;
                        Headers headers = Headers.of(buildAuthHeaders(context, accountSession));
                        try {
                            resultString = AccountHttpClient.getInstance(context).get(context, baseUrl, headers);
                            if (callback != null) {
                                callback.onSuccess(resultString);
                            }
                        } catch (HttpResponseException httpResponseException) {
                            if (callback != null) {
                                callback.onError(httpResponseException.getResponseCode(), httpResponseException);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        if (callback != null) {
                            // A failed refresh reports the first request's code and exception. The
                            // exchange's own errorCode is not passed on.
                            callback.onError(e.getResponseCode(), e);
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.onError(e.getResponseCode(), e);
                }
            }
        }
    }

    /**
     * Same flow as get, but sends json.toString() as the body, which is serialized again for the
     * retry.
     */
    void post(final Context context, final String username, final String baseUrl, final JSONObject json, final ResponseCallback callback) {
        final AccountSession account = (AccountSession) AuthManager.getInstance(context).getAccountByUsername(username);

        if (account == null) {
            if (callback != null) {
                callback.onError(1, null);
            }
            return;
        }

        account.waitForCredentials(context, 0);

        Map<String, String> headers = buildAuthHeaders(context, account);
        String response = null;

        try {
            response = AccountHttpClient.getInstance(context).postJson(context, baseUrl, headers, json.toString());

            if (callback != null) {
                callback.onSuccess(response);
            }

        } catch (HttpResponseException e) {

            int responseCode = e.getResponseCode();

            if (HTTP_FORBIDDEN_OR_UNAUTHORIZED(responseCode)) {

                account.exchangeCredentials(context, new SuccessCallback() {

                    @Override
                    public void onSuccess() {
                        AccountSession accountSession = (AccountSession) AuthManager.getInstance(context).getAccountByUsername(username);

                        if (accountSession == null) {
                            if (callback != null) {
                                callback.onError(1, null);
                            }
                            return;
                        }

                        // Retry with new credentials.
                        final String resultString;
                        Map<String, String> headers = buildAuthHeaders(context, accountSession);
                        try {
                            resultString = AccountHttpClient.getInstance(context).postJson(context, baseUrl, headers, json.toString());

                            if (callback != null) {
                                callback.onSuccess(resultString);
                            }

                        } catch (HttpResponseException httpResponseException) {
                            if (callback != null) {
                                callback.onError(httpResponseException.getResponseCode(), httpResponseException);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        if (callback != null) {
                            callback.onError(e.getResponseCode(), e);
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.onError(e.getResponseCode(), e);
                }
            }
        }
    }

    /**
     * True for 401 and 403 only.
     */
    private static boolean HTTP_FORBIDDEN_OR_UNAUTHORIZED(int responseCode) {
        return 403 == responseCode || 401 == responseCode;
    }

    /**
     * Helper method to build the authorization header
     */
    Map<String, String> buildAuthHeaders(Context context, AccountSession account) {
        Map<String, String> headers = new HashMap<>();

        String idAuth = "Bearer " + account.getIdentityAccessToken();

        headers.put("Authorization", idAuth);
        headers.putAll(PhoenixUtils.CookieUtils.getCookieHeaders(context, account.getGuid()));
        return headers;
    }

    /**
     * Turns the callback-based exchangeCredentials into a blocking call. The one-element array
     * carries the result out of the anonymous callback, and the ConditionVariable releases the
     * caller once either branch opens it. On success the result is whatever retryAction returns;
     * on failure it is the original errorCode.
     */
    int runWithRefresh(final Context context, final AccountSession account,
                       final int errorCode,
                       final RetryAction retryAction) {
        int[] result = new int[]{-1};
        ConditionVariable condition = new ConditionVariable();

        account.exchangeCredentials(context, new SuccessCallback() {

            @Override
            public void onSuccess() {
                // Credentials should be refreshed, so try again once
                result[0] = retryAction.call();
                // open comes after the write to result, so the released caller reads the retry's
                // code.
                condition.open();
            }

            @Override
            public void onError(int exchangeResult) {
                result[0] = errorCode;
                condition.open();
            }
        });

        // Block until the exchange has finished
        condition.block();

        return result[0];
    }

    /**
     * code is an HTTP status, or 1 when the username matches no account, in which case e is null.
     */
    interface ResponseCallback {
        void onSuccess(String response);

        void onError(int code, HttpResponseException e);
    }


    /**
     * Interface used for retrying the http request
     */
    interface RetryAction {
        /**
         * Returns the status code of the retried request.
         */
        int call();
    }
}
