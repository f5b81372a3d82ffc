/*
 * Runs an OAuth sign-in through AppAuth and the token-endpoint calls that follow it. It builds the
 * authorization request, turns the browser redirect into a code exchange, then swaps the returned
 * refresh token and device secret for identity credentials before storing the account. Static
 * entry points post token-exchange, refresh and revoke requests as form bodies through
 * AccountHttpClient. Each response goes to a parser that checks required fields, or to an error
 * handler that maps HTTP and OAuth errors to negative error ids. When the DCR client-assertion
 * flag is on, a stored DCR client id plus reflectively loaded assertion parameters replace the
 * configured client id. An instance holds the authorization request and AuthorizationService, and
 * initAuthService must run before handleAuthResponse so the code exchange has a service to call.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.Utils;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

import net.openid.appauth.connectivity.DefaultConnectionBuilder;

/**
 * Instance members carry one interactive sign-in from request to stored account; the static
 * members are standalone token calls shared with other callers.
 */
class AuthHelper {

    /**
     * Request sent to the browser; it is rebuilt from login options or restored from a saved
     * Bundle, and handleAuthResponse matches the redirect against it.
     */
    AuthorizationRequest authRequest;
    /**
     * Stays null until initAuthService runs; exchangeAuthorizationCode calls it directly, and
     * dispose releases it.
     */
    AuthorizationService authService;
    /**
     * Set only by buildAuthRequest, so it stays null for an instance restored from a Bundle.
     */
    private AuthorizationRequest.Builder authRequestBuilder;

    /**
     * Success is reported as resultCode -1 with the result Intent and a null error; every failure
     * path in this class uses 9001 with a null Intent and an AuthError.
     */
    interface AuthResultCallback {
        void onResult(int resultCode, Intent data, AuthError error);
    }

    /**
     * Completion listener for revokeTokenRequest, which calls exactly one of these once any single
     * retry has finished.
     */
    interface RevokeCallback {
        void onSuccess();
        void onError(RevokeError error);

        /**
         * NETWORK_ERROR comes from error id -24, PRECONDITION_REQUIRED from HTTP 428, and
         * GENERAL_ERROR from everything else, including a 503 that has already been retried.
         */
        enum RevokeError {
            NETWORK_ERROR,
            GENERAL_ERROR,
            PRECONDITION_REQUIRED,
        }
    }

    /**
     * Receives parsed TokenData on success or one of the negative error ids produced by the
     * parsers and handleRefreshTokenError.
     */
    protected interface TokenResponseCallback {
        void onSuccess(TokenData tokenData);

        void onFailure(int errorId);
    }

    /**
     * AppAuth client authentication for the code exchange, adding the cookie headers to the token
     * request and putting only client_id in the body.
     */
    static class ClientParamsProvider implements net.openid.appauth.ClientAuthentication {
        private Map<String, String> commonParams;

        /**
         * Cookie headers are read once, with a null guid, when the provider is built, so later
         * cookie changes are not seen by this instance.
         */
        ClientParamsProvider(Context context) {
            commonParams = PhoenixUtils.CookieUtils.getCookieHeaders(context, null);
        }

        @Override
        public final Map<String, String> getRequestHeaders(String token) {
            // The token argument is ignored and the same captured map is returned on every call.
            return commonParams;
        }

        @Override
        public final Map<String, String> getRequestParameters(String clientId) {
            // No client secret is sent; client_id is the only body parameter this provider adds.
            return Collections.singletonMap("client_id", clientId);
        }
    }

    /**
     * Uses the account's id token as the subject token and a fresh ServerConfig, then follows the
     * same exchange as the code-flow path.
     */
    static void exchangeRefreshTokenWithDeviceSecret(Context context, AccountInfo accountInfo, String deviceSecret,
                                                     TokenResponseCallback callback) {
        exchangeTokenWithDeviceSecret(context, accountInfo.getIdToken(), deviceSecret, accountInfo, new ServerConfig(context), callback);
    }

    /**
     * Exchanges a refresh token for identity credentials, using the device secret as actor token
     *
     * @param context the context
     * @param subjectToken the refresh token to exchange
     * @param actorToken the device secret
     * @param accountInfo the account whose cookies are sent, may be null
     * @param config the ServerConfig instance to be used by the underlying ApiClient
     * @param callback the response listener
     */
    private static void exchangeTokenWithDeviceSecret(Context context, String subjectToken, String actorToken, AccountInfo accountInfo, ServerConfig config,
                                            final TokenResponseCallback callback) {
        // Both tokens are required; with either one missing no request is made and -21 is reported
        // at once.
        if (TextUtils.isEmpty(subjectToken) || TextUtils.isEmpty(actorToken)) {

            callback.onFailure(-21);
            return;
        }
        // A null accountInfo is allowed, and cookie headers are then looked up with a null guid.
        Map<String, String> headers = buildRequestHeaders(context, accountInfo);
        String clientId = config.getClientId();

        Map<String, String> clientAsstParams = new HashMap<>();
        // When the flag is on but no assertion parameters come back (for example, no stored DCR id
        // or a reflection failure), the configured client id is kept.
        if (isDcrClientAssertionEnabled(context)) {
            String dcrClientId = getDcrClientId(context);
            clientAsstParams = getClientAssertionParams(context, config, dcrClientId);
            if (!clientAsstParams.isEmpty()) {
                clientId = dcrClientId;
            }
        }

        // Token-exchange grant: the refresh token is the subject and the device secret is the
        // actor.
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange");
        params.put("actor_token_type", "urn:x-oath:params:oauth:token-type:device_secret");
        params.put("actor_token", actorToken);
        params.put("subject_token_type", "urn:ietf:params:oauth:token-type:refresh_token");
        params.put("subject_token", subjectToken);
        // Assertion parameters are added after the fixed fields, so an assertion key matching one
        // of them replaces it.
        params.putAll(clientAsstParams);
        // Device fields go in last and overwrite any same-named keys added before them.
        addDeviceInfo(context, params);
        String body = ApiUriBuilder.buildQueryString(context, params);

        // The success body goes to parseIdentityCredentialsResponse, and errors go to the shared
        // token-error mapping.
        AccountHttpClient.getInstance(context).postAsync(context, config.getTokenUri().toString(), headers, body, new AccountHttpClient.ApiCallback() {
            @Override
            public void onSuccess(String data) {
                AuthHelper.parseIdentityCredentialsResponse(data, callback);
            }

            @Override
            public void onError(int errorId, HttpResponseException e) {
                AuthHelper.handleRefreshTokenError(errorId, e, callback);
            }
        });
    }

    /**
     * Sends a refresh_token call to the authorization server to get a new access_token using the
     * stored refresh_token and cookies
     *
     * @param context the context
     * @param config  the ServerConfig instance to be used by the underlying ApiClient
     * @param callback the response listener
     */
    static void refreshAccessToken(
            Context context,
            AccountInfo accountInfo,
            ServerConfig config,
            String deviceSecret,
            final TokenResponseCallback callback) {
        // The account's id token is what gets sent as refresh_token here.
        String refreshToken = accountInfo.getIdToken();
        if (TextUtils.isEmpty(refreshToken)) {
            callback.onFailure(-21);
            return;
        }
        Map<String, String> headers = buildRequestHeaders(context, accountInfo);

        String clientId = config.getClientId();

        Map<String, String> clientAsstParams = new HashMap<>();
        if (isDcrClientAssertionEnabled(context)) {
            // Unlike getDcrClientId, this lookup defaults to an empty string, which
            // getClientAssertionParams also treats as having no DCR id.
            String dcrClientId = AuthUtils.AppLockPrefs.getPhoenixPrefs(context).getString(DCR_CLIENT_ID, "");
            clientAsstParams = getClientAssertionParams(context, config, dcrClientId);
            if (!clientAsstParams.isEmpty()) {
                clientId = dcrClientId;
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("grant_type", "refresh_token");
        params.put("requested_token_type", "urn:ietf:params:oauth:token-type:oath-tokens");
        params.put("refresh_token", refreshToken);
        // deviceSecret is passed through without a check here.
        params.put("device_secret", deviceSecret);
        params.putAll(clientAsstParams);
        addDeviceInfo(context, params);
        String body = ApiUriBuilder.buildQueryString(context, params);

        AccountHttpClient.getInstance(context).postAsync(
                context,
                config.getTokenUri().toString(),
                headers,
                body,
                new AccountHttpClient.ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        AuthHelper.parseRefreshResponse(data, callback);
                    }

                    @Override
                    public void onError(int errorId, HttpResponseException e) {
                        AuthHelper.handleRefreshTokenError(errorId, e, callback);
                    }
                });
    }

    /**
     * Parse the successful refresh token response into TokenData and invoke the response callback
     * @param response the token response
     * @param callback the response callback
     */
    static void parseRefreshResponse(String response, final TokenResponseCallback callback) {
        try {
            // fromJson throws JSONException on a malformed body, which the catch below turns into
            // -21.
            TokenData tokenData = TokenData.fromJson(response);

            // Missing fields are only reported to telemetry; the TokenData still goes to
            // onSuccess.
            if (TextUtils.isEmpty(tokenData.accessToken) || TextUtils.isEmpty(tokenData.cookies)) {
                String pemsg = "";
                long ecode = 0;
                if (TextUtils.isEmpty(tokenData.accessToken)) {
                    pemsg += "access_token";
                    ecode += 1;
                }
                if (TextUtils.isEmpty(tokenData.cookies)) {
                    pemsg += "cookies";
                    // The code puts one digit per missing field: access token in the ones place,
                    // cookies in the thousands. Missing both gives 1 + 1000 = 1001 with message
                    // "access_tokencookies".
                    ecode += 1000*1;
                }
                Map<String, Object> errParams = new HashMap<>();
                errParams.put("error_code", String.valueOf(ecode));
                errParams.put("p_e_msg", pemsg);

                Telemetry.getInstance().logEvent("phnx_refresh_token_server_error",errParams);
            }

            // Reached whenever the JSON parses, even if fields are missing, so callers must check
            // the TokenData themselves.
            callback.onSuccess(tokenData);

        }catch (JSONException e) {
            Telemetry.getInstance().logError("phnx_refresh_token_server_error", 2, "response_parse_failure: " + e.getMessage() );
            callback.onFailure(-21);

        }
    }

    /**
     * Handle an error from the token endpoint and report the matching error id to the callback
     */
    static void handleRefreshTokenError(int errorId, HttpResponseException exception, final TokenResponseCallback callback) {
        Telemetry telemetry = Telemetry.getInstance();
        // Only -40 carries an HTTP response worth inspecting; any other id is passed to the
        // callback unchanged.
        if (-40 != errorId) {
            callback.onFailure(errorId);
        } else if (exception == null) {
            telemetry.logError("phnx_refresh_token_client_error",
                    4,
                    "An error from the server was encountered but no exception information was captured");
            callback.onFailure(-50);
        } else {
            String responseBody = exception.getResponseBody();
            if (responseBody != null) {
                // The body is cut to 1000 characters before it is written into log messages; a
                // null body stays null and prints as "null".
                responseBody = responseBody.substring(0, Math.min(responseBody.length(), 1000));
            }
            // A 400 response is classified by its OAuth error field; 500 to 599 becomes -25, so a
            // 503 gives -25; any other status, such as 404, gives -50.
            if (400 == exception.getResponseCode()) {
                handleOAuthError(responseBody, exception, callback);
            } else if ((500 <= exception.getResponseCode()) && (600 > exception.getResponseCode())) {
                telemetry.logError(
                        "phnx_refresh_token_server_error",
                        11,
                        "Http 5xx code (retry later) encountered. Http status: " + exception.getResponseCode()
                        + " Response Body: " + responseBody);
                callback.onFailure(-25);
            } else {
                telemetry.logError(
                        "phnx_refresh_token_server_error",
                        6,
                        "Unrecognized http status code. Http status: " + exception.getResponseCode()
                                + " Response Body: " + responseBody);
                callback.onFailure(-50);
            }
        }
    }

    /**
     * Parse out the OAuth error from the exception and report its associated error id to the callback
     */
    static void handleOAuthError(String responseBody, HttpResponseException exception, TokenResponseCallback callback) {
        Telemetry telemetry = Telemetry.getInstance();
        try {
            // The full untruncated body from the exception is parsed here, and the truncated copy
            // is used only in log text. A body that is not JSON, or that has no error key, lands
            // in the catch.
            String error = new JSONObject(exception.getResponseBody()).getString("error");
            if ("invalid_request".equals(error)) {
                telemetry.logError(
                        "phnx_refresh_token_server_error",
                        7,
                        "Invalid request error");
                callback.onFailure(-20);
            } else if ("invalid_client".equals(error)) {
                telemetry.logError(
                        "phnx_refresh_token_client_error",
                        5,
                        "Invalid client error");
                callback.onFailure(-50);
            } else if ("invalid_grant".equals(error)) {
                telemetry.logError(
                        "phnx_refresh_token_server_error",
                        8,
                        "Invalid grant error");
                callback.onFailure(-21);
            } else if ("unauthorized_client".equals(error)) {
                telemetry.logError(
                        "phnx_refresh_token_server_error",
                        9,
                        "Unauthorized client error");
                callback.onFailure(-22);
            } else if ("unsupported_grant_type".equals(error)) {
                telemetry.logError(
                        "phnx_refresh_token_client_error",
                        6,
                        "Unsupported grant type error");
                callback.onFailure(-50);
            } else if ("invalid_scope".equals(error)) {
                telemetry.logError(
                        "phnx_refresh_token_server_error",
                        10,
                        "Invalid scope error");
                callback.onFailure(-23);
            } else if ("INVALID_DEVICE_SECRET".equals(error)) {
                telemetry.logError(
                        "phnx_refresh_token_server_error",
                        12,
                        "Invalid device secret");
                callback.onFailure(-21);
            } else {
                telemetry.logError(
                        "phnx_refresh_token_server_error",
                        4,
                        "Unrecognized error. Http status: " + exception.getResponseCode() + " Response Body: " + responseBody);
                // Unknown error strings fall back to -21, the same id used for invalid_grant.
                callback.onFailure(-21);
            }
        } catch (JSONException e) {
            // A 400 body that has no parseable error field maps to -50, not to the -21 used for
            // unknown error strings.
            telemetry.logError(
                    "phnx_refresh_token_server_error",
                    5,
                    "No error field. Http status: " + exception.getResponseCode() + " Response Body: " + responseBody);
            callback.onFailure(-50);
        }
    }

    static void exchangeAsdkToken(final Context context,
                                  AccountInfo accountInfo,
                                  final ServerConfig config,
                                  final String actorToken,
                                  final String cookies,
                                  final TokenResponseCallback callback) {
        // The account's device secret is what gets sent as the subject token of type asdk_token.
        final String asdkToken = accountInfo.getDeviceSecret();

        if (TextUtils.isEmpty(asdkToken)) {
            callback.onFailure(-21);
            return;
        }

        Map<String, String> headers = buildRequestHeaders(context, accountInfo);
        String clientId = config.getClientId();
        // The audience is the https origin of the configured host, with no path.
        String audience = new Uri.Builder().scheme("https")
                .authority(ServerConfig.buildHost(context)).build().toString();

        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange");
        params.put("requested_token_type", "urn:ietf:params:oauth:token-type:oath-tokens");
        params.put("audience", audience);

        // The device secret is preferred as actor token; only when it is empty are the cookies
        // sent as an fscookie actor, and they are not checked for emptiness.
        if (!TextUtils.isEmpty(actorToken)) {
            params.put("actor_token_type", "urn:x-oath:params:oauth:token-type:device_secret");
            params.put("actor_token", actorToken);
        } else {
            params.put("actor_token_type", "urn:x-oath:params:oauth:token-type:fscookie");
            params.put("actor_token", cookies);
        }

        // No client-assertion parameters are added on this path, so the configured client id is
        // always used.
        params.put("subject_token_type", "urn:x-oath:params:oauth:token-type:asdk_token");
        params.put("subject_token", asdkToken);
        addDeviceInfo(context, params);
        String body = ApiUriBuilder.buildQueryString(context, params);

        AccountHttpClient.getInstance(context).postAsync(
                context,
                config.getTokenUri().toString(),
                headers,
                body,
                new AccountHttpClient.ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        // parseAsdkSsoResponse fails the call unless all five token fields are
                        // present.
                        AuthHelper.parseAsdkSsoResponse(data, callback);
                    }

                    @Override
                    public void onError(int errorId, HttpResponseException e) {
                        AuthHelper.handleRefreshTokenError(errorId, e, callback);
                    }
                }
        );
    }

    static void exchangeIdTokenForAsdkToken(final Context context,
                                            AccountInfo accountInfo,
                                            final ServerConfig config,
                                            final String deviceSecret,
                                            final TokenResponseCallback callback) {
        // The account's session id is sent as the id token subject.
        String idToken = accountInfo.getSessionId();

        // Missing input here reports -20, while the OAuth-token variant below reports -21 for the
        // same check.
        if (TextUtils.isEmpty(deviceSecret) || TextUtils.isEmpty(idToken)) {
            callback.onFailure(-20);
            return;
        }

        Map<String, String> headers = buildRequestHeaders(context, accountInfo);
        String clientId = config.getClientId();

        Map<String, String> clientAsstParams = new HashMap<>();
        if (isDcrClientAssertionEnabled(context)) {
            String dcrClientId = getDcrClientId(context);
            clientAsstParams = getClientAssertionParams(context, config, dcrClientId);
            if (!clientAsstParams.isEmpty()) {
                clientId = dcrClientId;
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange");
        params.put("requested_token_type", "urn:x-oath:params:oauth:token-type:asdk_token");
        // The fixed audience value is used instead of the host URL used by the other exchanges.
        params.put("audience", "androidasdk");
        params.put("actor_token_type", "urn:x-oath:params:oauth:token-type:device_secret");
        params.put("actor_token", deviceSecret);
        params.put("subject_token_type", "urn:ietf:params:oauth:token-type:id_token");
        params.put("subject_token", idToken);
        params.putAll(clientAsstParams);
        addDeviceInfo(context, params);
        String body = ApiUriBuilder.buildQueryString(context, params);

        AccountHttpClient.getInstance(context).postAsync(
                context,
                config.getTokenUri().toString(),
                headers,
                body,
                new AccountHttpClient.ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        // parseAsdkResponse keeps onSuccess for missing fields and uses -26 when
                        // the JSON itself is malformed.
                        AuthHelper.parseAsdkResponse(data, callback);
                    }

                    @Override
                    public void onError(int errorId, HttpResponseException e) {
                        AuthHelper.handleRefreshTokenError(errorId, e, callback);
                    }
                }
        );
    }

    static void exchangeIdTokenForOathTokens(final Context context,
                                             AccountInfo accountInfo,
                                             final ServerConfig config,
                                             final String deviceSecret,
                                             final TokenResponseCallback callback) {
        // Same request shape as exchangeIdTokenForAsdkToken, but it asks for oath tokens for the
        // host audience and parses with parsePhnxSsoResponse.
        String idToken = accountInfo.getSessionId();

        if (TextUtils.isEmpty(deviceSecret) || TextUtils.isEmpty(idToken)) {
            callback.onFailure(-21);
            return;
        }

        Map<String, String> headers = buildRequestHeaders(context, accountInfo);
        String clientId = config.getClientId();

        Map<String, String> clientAsstParams = new HashMap<>();

        if (isDcrClientAssertionEnabled(context)) {
            String dcrClientId = getDcrClientId(context);
            clientAsstParams = getClientAssertionParams(context, config, dcrClientId);
            if (!clientAsstParams.isEmpty()) {
                clientId = dcrClientId;
            }
        }

        String audience = new Uri.Builder().scheme("https")
                .authority(ServerConfig.buildHost(context)).build().toString();

        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange");
        params.put("requested_token_type", "urn:ietf:params:oauth:token-type:oath-tokens");
        params.put("audience", audience);
        params.put("actor_token_type", "urn:x-oath:params:oauth:token-type:device_secret");
        params.put("actor_token", deviceSecret);
        params.put("subject_token_type", "urn:ietf:params:oauth:token-type:id_token");
        params.put("subject_token", idToken);
        params.putAll(clientAsstParams);
        addDeviceInfo(context, params);
        String body = ApiUriBuilder.buildQueryString(context, params);

        AccountHttpClient.getInstance(context).postAsync(
                context,
                config.getTokenUri().toString(),
                headers,
                body,
                new AccountHttpClient.ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        AuthHelper.parsePhnxSsoResponse(data, callback);
                    }

                    @Override
                    public void onError(int errorId, HttpResponseException e) {
                        AuthHelper.handleRefreshTokenError(errorId, e, callback);
                    }
                }
        );
    }
    /**
     * Parse the asdk response and invoke the response callback
     * @param response the asdk response
     * @param callback the response callback
     */
    static void parseAsdkResponse(String response, final TokenResponseCallback callback) {
        try {
            TokenData tokenData = TokenData.fromJson(response);

            // Only the access token and cookies are checked here; a missing field is logged but
            // still delivered through onSuccess.
            if (TextUtils.isEmpty(tokenData.accessToken) || TextUtils.isEmpty(tokenData.cookies)) {

                String pemsg = "";
                long ecode = 0;
                if (TextUtils.isEmpty(tokenData.accessToken)) {
                    pemsg+="access_token";
                    ecode += 1;

                }
                if (TextUtils.isEmpty(tokenData.cookies)) {
                    pemsg+=" & cookies";
                    // Missing only the cookies gives error_code 1000 and message " & cookies";
                    // missing both gives 1001.
                    ecode += 1000*1;

                }

                Map<String, Object> errParams = new HashMap<>();
                errParams.put("error_code", String.valueOf(ecode));
                errParams.put("p_e_msg", pemsg);

                Telemetry.getInstance().logEvent("phnx_to_asdk_sso_server_response_error",errParams);
            }

            callback.onSuccess(tokenData);

        }catch (JSONException e) {
            Telemetry.getInstance().logError("phnx_to_asdk_sso_server_response_error", 2, "response_parse_failure: " + e.getMessage() );
            // A parse failure reports -26, an id used only by this parser.
            callback.onFailure(-26);

        }
    }

    /**
     * Parse the asdk to phoenix SSO response and invoke the response callback
     * @param response the asdk response
     * @param callback the response callback
     */
    static void parseAsdkSsoResponse(String response, final TokenResponseCallback callback) {
        try {
            TokenData tokenData = TokenData.fromJson(response);
            // Each of these flags is true when its field is empty, so it marks a missing value
            // despite the name.
            boolean hasAccessToken = TextUtils.isEmpty(tokenData.accessToken);
            boolean hasCookies = TextUtils.isEmpty(tokenData.cookies);
            boolean hasRefreshToken = TextUtils.isEmpty(tokenData.refreshToken);
            boolean hasDeviceSecret = TextUtils.isEmpty(tokenData.deviceSecret);
            boolean hasIdToken = TextUtils.isEmpty(tokenData.idToken);

            // Any empty field fails the call with -21, unlike the other parsers, which still call
            // onSuccess.
            if (hasAccessToken || hasCookies || hasRefreshToken || hasDeviceSecret || hasIdToken) {

                String pemsg = "";
                long ecode = 0;
                if (hasAccessToken) {
                    pemsg+="access_token";
                    ecode += 1;

                }
                // Digit places: access token 1, refresh token 10, device secret 100, cookies 1000.
                // Missing refresh token and cookies gives 10 + 1000 = 1010. An empty id token adds
                // no digit, so if it is the only missing field the event carries error_code 0.
                if (hasRefreshToken) {
                    pemsg+=" & refresh_token";
                    ecode += 1*10;

                }
                if (hasDeviceSecret) {
                    pemsg+=" & device_secret";
                    ecode += 10*10;

                }
                if (hasCookies) {
                    pemsg+=" & cookies";
                    ecode += 1000*1;

                }

                Map<String, Object> errParams = new HashMap<>();
                errParams.put("error_code", String.valueOf(ecode));
                errParams.put("p_e_msg", pemsg);

                Telemetry.getInstance().logEvent("asdk_to_phnx_sso_server_response_error",errParams);
                callback.onFailure(-21);

            } else {
                callback.onSuccess(tokenData);
            }

        }catch (JSONException e) {
            Telemetry.getInstance().logError("asdk_to_phnx_sso_server_response_error", 2, "response_parse_failure: " + e.getMessage() );
            callback.onFailure(-21);

        }
    }

    /**
     * Parse the succesful identity credentials response into TokenData and invoke the response callback
     * @param response the token response
     * @param callback the response callback
     */
    static void parseIdentityCredentialsResponse(String response, final TokenResponseCallback callback) {
        // The device secret and tcrumb are required fields here, and the refresh token is not.
        Telemetry telemetry = Telemetry.getInstance();
        try {
            TokenData tokenData = TokenData.fromJson(response);
            // As above, each flag is true when the field is empty.
            boolean hasAccessToken = TextUtils.isEmpty(tokenData.accessToken);
            boolean hasDeviceSecret = TextUtils.isEmpty(tokenData.deviceSecret);
            boolean hasCookies = TextUtils.isEmpty(tokenData.cookies);
            boolean hasTcrumb = TextUtils.isEmpty(tokenData.tcrumb);

            if (hasAccessToken || hasDeviceSecret || hasCookies || hasTcrumb) {

                String pemsg = "";
                long ecode = 0;
                if (hasAccessToken) {
                    pemsg+="access_token";
                    ecode += 1;

                }

                if (hasDeviceSecret) {
                    pemsg+=" & device_secret";
                    ecode += 10*10;

                }
                if (hasCookies) {
                    pemsg+=" & cookies";
                    ecode += 1000*1;

                }

                if (hasTcrumb) {
                    pemsg+=" & t_crumb";
                    // The tcrumb adds to the hundred-thousands place. Missing device secret and
                    // tcrumb gives 100 + 100000 = 100100 with message " & device_secret &
                    // t_crumb".
                    ecode += 1000*100;

                }

                Map<String, Object> errParams = new HashMap<>();
                errParams.put("error_code", String.valueOf(ecode));
                errParams.put("p_e_msg", pemsg);

                telemetry.logEvent("phnx_exchange_identity_credentials_server_error",errParams);

            }

            // Incomplete credentials are logged but still passed on; only malformed JSON reaches
            // onFailure.
            callback.onSuccess(tokenData);

        } catch (JSONException e) {
            telemetry.logError("phnx_exchange_identity_credentials_server_error", 2, "response_parse_failure: " + e.getMessage() );
            callback.onFailure(-21);
        }
    }

    /**
     * Parse the phoenix to phoenix SSO response into TokenData and invoke the response callback
     * @param response the token response
     * @param callback the response callback
     */
    static void parsePhnxSsoResponse(String response, final TokenResponseCallback callback) {

        try {
            TokenData tokenData = TokenData.fromJson(response);

            // The same four fields and digit places as the asdk SSO parser, but here a gap is only
            // logged and onSuccess still runs.
            if (TextUtils.isEmpty(tokenData.accessToken) || TextUtils.isEmpty(tokenData.refreshToken) || TextUtils.isEmpty(tokenData.deviceSecret) || TextUtils.isEmpty(tokenData.cookies)) {

                String pemsg = "";
                long ecode = 0;
                if (TextUtils.isEmpty(tokenData.accessToken)) {
                    pemsg+="access_token";
                    ecode += 1;

                }
                if (TextUtils.isEmpty(tokenData.refreshToken)) {
                    pemsg+=" & refresh_token";
                    ecode += 1*10;

                }
                if (TextUtils.isEmpty(tokenData.deviceSecret)) {
                    pemsg+=" & device_secret";
                    // Missing access token and device secret gives 1 + 100 = 101 with message
                    // "access_token & device_secret".
                    ecode += 10*10;

                }
                if (TextUtils.isEmpty(tokenData.cookies)) {
                    pemsg+=" & cookies";
                    ecode += 1000*1;

                }

                Map<String, Object> errParams = new HashMap<>();
                errParams.put("error_code", String.valueOf(ecode));
                errParams.put("p_e_msg", pemsg);

                Telemetry.getInstance().logEvent("phnx_to_phnx_sso_server_response_error",errParams);
            }

            callback.onSuccess(tokenData);

        }catch (JSONException e) {
            Telemetry.getInstance().logError("phnx_to_phnx_sso_server_response_error", 2, "response_parse_failure: " + e.getMessage() );
            callback.onFailure(-21);

        }
    }

    /**
     * Sends a revoke refresh token call to the authorization server to revoke refresh token
     *
     * @param context      the context
     * @param config       the ServerConfig instance to be used by the underlying ApiClient
     * @param refreshToken refresh token to revoke
     * @param callback     the response listener
     * @param revokeAll    value sent as the forceRevoke parameter
     */

    static void revokeToken(
            Context context,
            ServerConfig config,
            String refreshToken,
            String deviceSecret,
            RevokeCallback callback,
            Boolean revokeAll) {
        // Public entry that allows one retry on a 503.
        revokeTokenRequest(context, config, refreshToken, deviceSecret, callback, revokeAll, true);
    }

    /**
     * Lets callers turn off the retry; the retry itself comes back through here with retryOnError
     * false.
     */
    static void revokeTokenWithOptions(Context context, ServerConfig config, String refreshToken, String actorToken, RevokeCallback callback, Boolean forceRevoke, Boolean retryOnError) {
        revokeTokenRequest(context, config, refreshToken, actorToken, callback, forceRevoke, retryOnError);
    }

    private static void revokeTokenRequest(
            final Context context,
            final ServerConfig config,
            final String refreshToken,
            String deviceSecret,
            final RevokeCallback callback,
            Boolean forceRevoke,
            Boolean retryOnError) {
        // The revoke endpoint gets its own URL and, unlike the token calls, no extra headers and
        // no device fields.
        String url = config.getRevokeUri().toString();

        Map<String, String> params = new HashMap<>();
        String clientId = config.getClientId();
        Map<String, String> clientAsstParams = new HashMap<>();

        if (isDcrClientAssertionEnabled(context)) {
            String dcrClientId = getDcrClientId(context);
            clientAsstParams = getClientAssertionParams(context, config, dcrClientId);
            if (!clientAsstParams.isEmpty()) {
                clientId = dcrClientId;
            }
        }
        // The token is always labelled as a refresh token.
        params.put("token", refreshToken);
        params.put("token_type_hint", "urn:ietf:params:oauth:token-type:refresh_token");
        params.put("client_id", clientId);
        // Only null leaves out the actor fields; an empty string is still sent as actor_token.
        if (deviceSecret != null) {
            params.put("actor_token", deviceSecret);
            params.put("actor_token_type", "urn:x-oath:params:oauth:token-type:device_secret");
        }
        // forceRevoke is unboxed through toString, so a null Boolean throws here, before any
        // request is sent.
        params.put("forceRevoke", forceRevoke.toString());
        // Assertion parameters go in after forceRevoke and can replace any field with the same
        // key.
        params.putAll(clientAsstParams);
        String body = ApiUriBuilder.buildQueryString(context, params);

        AccountHttpClient.getInstance(context).postAsync(
                context,
                url,
                null,
                body, new AccountHttpClient.ApiCallback() {
            @Override
            public void onSuccess(String data) {
                callback.onSuccess();
            }

            @Override
            public void onError(int errorId, HttpResponseException e) {
                // The checks run in order: -24 first, then 428, then a 503 eligible for retry,
                // then everything else.
                if (errorId == -24) {
                    callback.onError(RevokeCallback.RevokeError.NETWORK_ERROR);
                } else if (e != null && e.getResponseCode() == 428) {
                    callback.onError(RevokeCallback.RevokeError.PRECONDITION_REQUIRED);
                } else if (e != null && e.getResponseCode() == 503 && retryOnError) {
                    // Retry only on 503 - Service unavailable. Retry one time.
                    revokeTokenWithOptions(context, config, refreshToken, deviceSecret, callback, forceRevoke, false);
                } else {
                    // This branch is also reached on the second 503, because the retry passes
                    // retryOnError false, so there is at most one extra request.
                    callback.onError(RevokeCallback.RevokeError.GENERAL_ERROR);
                }
            }
        });
    }

    /**
     * Puts device fields into the given map, overwriting any earlier values for these three keys.
     */
    private static void addDeviceInfo(Context context, Map<String, String> map) {
        map.put("device_id", PhoenixUtils.DeviceInfo.getDeviceId(context));
        map.put("device_name", PhoenixUtils.DeviceInfo.getDeviceName(context));
        // device_type comes from buildDeviceName without the context, while device_name is looked
        // up per context.
        map.put("device_type", PhoenixUtils.DeviceInfo.buildDeviceName());
    }

    private static Map<String, String> buildRequestHeaders(Context context, AccountInfo accountInfo) {
        // A null account sends cookies looked up with a null guid.
        String guid = accountInfo == null ? null : accountInfo.getGuid();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // Cookie headers are added last and can replace Accept or Content-Type if they use the
        // same names.
        headers.putAll(PhoenixUtils.CookieUtils.getCookieHeaders(context, guid));
        return headers;
    }

    /**
     * Bridges the device-secret exchange back into the sign-in: success stores the account, and
     * failure throws away the numeric id and reports AuthError 10.
     */
    private TokenResponseCallback createExchangeCallback(final Context context, final TokenResponse tokenResponse,
                                                         final AuthResultCallback callback) {
        return new TokenResponseCallback() {

            @Override
            public void onSuccess(TokenData tokenData) {
                completeExchange(AuthHelper.this, context, tokenResponse, tokenData, callback);
            }

            @Override
            public void onFailure(int errorId) {
                PhoenixUtils.Logger2.debug("AuthHelper", "exchangeIdentityCredentials error: Cannot get identity credentials");
                // The error id from the exchange is not passed on; every failure here has code 10
                // and the false flag.
                AuthError error = new AuthError(10, "exchangeIdentityCredentials error: Cannot get identity credentials", false);
                callback.onResult(9001, null, error);
            }
        };
    }

    /**
     * Returns an empty map when the DCR id is empty or null, or when any reflection step throws,
     * so callers treat emptiness as "use the configured client id".
     */
    private static Map<String, String> getClientAssertionParams(Context context, ServerConfig config, String dcrClientId) {
        Map<String, String> clientAssertionParams = new HashMap<>();
        if (!TextUtils.isEmpty(dcrClientId)) {
            try {
                // The assertion class is loaded by name at run time, so this works only when that
                // class is present in the app.
                Class<?> clienAssertionClazz = Class.forName(getClientAssertionClassName());
                Object clientAssertionObject = clienAssertionClazz.getConstructor(Context.class, String.class).newInstance(context, dcrClientId);
                // Calls getClientAssertionQueryParamsMap(Uri) with the token URI, because the
                // assertion is built for the token endpoint.
                clientAssertionParams = (Map<String, String>) clienAssertionClazz.getMethod("getClientAssertionQueryParamsMap", Uri.class).invoke(clientAssertionObject, config.getTokenUri());

            } catch (ClassNotFoundException | IllegalStateException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                // A failure is logged at info level and otherwise ignored, which leaves the map
                // empty.
                Log.i("AuthHelper", "Exception while fetching client assertion parameters" + e.getMessage());
            }
        }
        return clientAssertionParams;

    }

    /**
     * Package-visible so the class name used for reflection can be swapped out.
     */
    static String getClientAssertionClassName() {
        return "com.quatador.mobile.platform.phoenix.core.ClientAssertion";
    }

    /**
     * Read on every call, so a remote flag change takes effect on the next request.
     */
    private static boolean isDcrClientAssertionEnabled(Context context) {
        return RemoteConfig.getInstance(context).isFeatureEnabled(RemoteConfig.FeatureFlag.DCR_CLIENT_ASSERTION);
    }

    /**
     * Returns null when nothing is stored, unlike the inline lookups that default to an empty
     * string.
     */
    private static String getDcrClientId(Context context) {
        return AuthUtils.AppLockPrefs.getPhoenixPrefs(context).getString(DCR_CLIENT_ID, null);
    }

    /**
     * Handles AppAuth's token-request result, with exactly one of three outcomes reaching the
     * caller.
     */
    private void handleTokenRequestResult(AuthResultCallback callback, Context context, TokenResponse tokenResponse, AuthorizationException authException) {
        // AppAuth errors keep their own code and description and are marked with the true flag,
        // while this class's own errors use false.
        if (authException != null) {
            PhoenixUtils.Logger2.debug("AuthHelper", "performTokenRequest: Error code: " + authException.code + " Error message: " + authException.errorDescription);
            AuthError error = new AuthError(authException.code, authException.errorDescription, true);
            callback.onResult(9001, null, error);
        } else if (tokenResponse != null) {
            // The code-exchange refresh token and the device_secret additional parameter are
            // traded for identity credentials; with no account yet, cookies are looked up with a
            // null guid.
            exchangeTokenWithDeviceSecret(context, tokenResponse.refreshToken, tokenResponse.additionalParameters.get("device_secret"),
                    null, new ServerConfig(context), createExchangeCallback(context, tokenResponse, callback));
        } else {
            PhoenixUtils.Logger2.debug("AuthHelper", "performTokenRequest error: AuthorizationException and TokenResponse are null");
            // Both the response and the exception being null is reported as AuthError 11.
            AuthError error = new AuthError(11, "performTokenRequest error: AuthorizationException and TokenResponse are null", false);
            callback.onResult(9001, null, error);
        }
    }

    /**
     * Result Intent returned to the caller, holding the username and, when the id token decodes,
     * its iaf claim.
     */
    static Intent createResultIntent(Account2 account) {
        Intent result = new Intent();
        result.putExtra("username", account.getUsername());
        return result;
    }

    /**
     * Static bridge so the anonymous callback can reach the private instance method on the given
     * helper.
     */
    static void completeExchange(AuthHelper authHelper, Context context, TokenResponse tokenResponse,
                                    TokenData tokenData, AuthResultCallback callback) {
        authHelper.addAccountAndFinish(context, tokenResponse, tokenData, callback);
    }

    /**
     * Builds the authorization request right away; buildAuthRequest removes prompt and login_hint
     * from the caller's map.
     */
    AuthHelper(Context context, Map<String, String> loginOptions) {
        authRequest = buildAuthRequest(context, loginOptions);
    }

    /**
     * Lets a missing error_uri query parameter become a null Uri instead of a parse of null.
     */
    Uri parseUriOrNull(String uri) {
        return uri == null ? null : Uri.parse(uri);
    }

    /**
     * Restores only the request, so authRequestBuilder stays null and initAuthService must still
     * be called. A missing or malformed saved string throws JSONException.
     */
    AuthHelper(Bundle savedInstanceState) throws JSONException {
        authRequest = AuthorizationRequest.jsonDeserialize(savedInstanceState.getString(SAVED_AUTH_REQUEST_KEY));
    }

    /**
     * Stores the request under the same key the restoring constructor reads, so the redirect can
     * be matched after the activity is recreated.
     */
    void saveAuthRequestState(Bundle outState) {
        outState.putString(AuthHelper.SAVED_AUTH_REQUEST_KEY, authRequest.jsonSerializeString());
    }

    /**
     * Safe to call before initAuthService or more than once after it.
     */
    void dispose() {
        if (authService != null) {
            authService.dispose();
        }
    }

    /**
     * Creates the AppAuth service. It must run before exchangeAuthorizationCode, which calls
     * authService without a null check.
     */
    void  initAuthService(Context context) {
        net.openid.appauth.AppAuthConfiguration.Builder builder = new net.openid.appauth.AppAuthConfiguration.Builder();
        net.openid.appauth.browser.BrowserMatcher[] scms = new net.openid.appauth.browser.BrowserMatcher[1];
        // Matches one browser by package name and signature hash, for any version, and the false
        // flag means the match applies when it is not used as a custom tab.
        scms[0] = new net.openid.appauth.browser.VersionedBrowserMatcher(
                "com.UCMobile.intl",
                "qKZyscMGGsrgs9NlOC9kvsNrYysxJc0i1qIiYZ76uORW67l3sJmKzidQD_fR3VUDhPqMc9pbgDsZEw6lLNdJiA==",
                false,
                net.openid.appauth.browser.VersionRange.ANY_VERSION
        );
        // The matcher is wrapped in a deny list, so that browser is excluded when AppAuth picks
        // one; the default connection builder handles the HTTP.
        net.openid.appauth.AppAuthConfiguration configuration = builder.setBrowserMatcher(new net.openid.appauth.browser.BrowserDenyList(scms)).setConnectionBuilder(DefaultConnectionBuilder.INSTANCE).build();
        authService = new AuthorizationService(context, configuration);
    }

    /**
     * Precondition: the response must contain an authorization code, or an IllegalStateException
     * is thrown before any network call.
     */
    void exchangeAuthorizationCode(Context context, AuthorizationResponse response, final AuthResultCallback callback) {
        if (response.authorizationCode == null) {
            throw new IllegalStateException("authorizationCode not available for exchange request");
        }

        AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
        Map<String, String> params = new HashMap<>();

        // Assertion parameters are added only when the request was made with the stored DCR client
        // id; a null stored id never matches.
        if (isDcrClientAssertionEnabled(context)) {
            Map<String, String> clientParams;
            String dcrClientId = getDcrClientId(context);
            if (response.request.clientId.equals(dcrClientId)) {
                ServerConfig config = new ServerConfig(context);
                clientParams = getClientAssertionParams(context, config, dcrClientId);
                params.putAll(clientParams);

            }
        }
        // Fixed fields are put after the assertion map and would replace matching keys in it.
        params.put("requested_token_type", "urn:ietf:params:oauth:token-type:oath-tokens");
        // The device_secret field is filled from the manager's getFirstNonEmptyName.
        params.put("device_secret", authManager.getFirstNonEmptyName());
        // Common parameters are added before the device fields, so those three device keys win on
        // any collision.
        ApiUriBuilder.addCommonParams(context, params);
        addDeviceInfo(context, params);

        // AppAuth builds the authorization_code grant from the response and its original request,
        // with these fields as extra parameters.
        net.openid.appauth.TokenRequest clientAuth = response.createTokenExchangeRequest(params);
        // Supplies the cookie headers and the client_id body field to the token request.
        ClientParamsProvider paramsProvider = new ClientParamsProvider(context);
        // The result arrives through the lambda and goes to handleTokenRequestResult.
        authService.performTokenRequest(clientAuth, paramsProvider,
                (tokenResponse, ex) -> handleTokenRequestResult(callback, context, tokenResponse, ex));
    }

    /**
     * Classifies the redirect URI: a null URI is error 12, an error query parameter becomes an
     * AuthorizationException, and anything else goes on to the code exchange.
     */
    void handleAuthResponse(Context context, Uri response, AuthResultCallback callback) {
        if (response == null) {
            PhoenixUtils.Logger2.debug("AuthHelper", "AuthHelper handleAuthResponse error: Uri is null");
            AuthError error = new AuthError(12, "AuthHelper handleAuthResponse error: Uri is null", false);
            callback.onResult(9001, null, error);
        } else if (response.getQueryParameterNames().contains("error")) {
            String error = response.getQueryParameter("error");
            // The error string is matched to AppAuth's known authorization errors to get its code;
            // the description and error_uri come from the query.
            AuthorizationException authException = AuthorizationException.fromOAuthTemplate(AuthorizationException.AuthorizationRequestErrors.byString(error),
                    error, response.getQueryParameter("error_description"), parseUriOrNull(response.getQueryParameter("error_uri")));
            PhoenixUtils.Logger2.debug("AuthHelper", "handleAuthResponse: Error code: " + authException.code + " Error message: " + authException.errorDescription);
            AuthError authError = new AuthError(authException.code, authException.errorDescription, true);
            callback.onResult(9001, null, authError);
        } else {
            // The redirect is parsed against the stored request, so this requires the same
            // authRequest that started the flow, either built or restored.
            AuthorizationResponse r = new AuthorizationResponse.Builder(authRequest).fromUri(response).build();
            exchangeAuthorizationCode(context, r, callback);
        }
    }

    /**
     * Arguments are (map, default, key). A present key is removed from the map and its value
     * returned, even if that value is null; a null map or an absent key returns the default.
     */
    private String extractAndRemoveParam(Map<String, String> map, String defaultValue, String key) {
        if (map != null && map.containsKey(key)) {
            defaultValue = map.get(key);
            map.remove(key);
        }
        return defaultValue;
    }

    /**
     * Both checks run independently, so an entry with a blank key and a blank value logs two
     * events.
     */
    private void logEmptyCustomParam(Map.Entry<String, String> paramHash) {
        if (Utils.isNullOrBlankOrNullText(paramHash.getKey())) {
            Telemetry.getInstance().logMessage("phnx_sign_in_empty_custom_param_key_error", "Empty key in key value pair");
        }
        if (Utils.isNullOrBlankOrNullText(paramHash.getValue())) {
            Telemetry.getInstance().logMessage("phnx_sign_in_empty_custom_param_value_error", "Empty value for key: " + paramHash.getKey());
        }
    }

    /**
     * Copies only entries whose key and value both pass the blank check; each skipped entry is
     * logged, not thrown.
     */
    private void copyCustomParams(Map<String, String> inputParams, Map<String, String> headers) {
        if (inputParams == null || headers == null) {
            return;
        }
        for (Map.Entry<String, String> paramHash : inputParams.entrySet()) {
            if (!Utils.isNullOrBlankOrNullText(paramHash.getKey()) && !Utils.isNullOrBlankOrNullText(paramHash.getValue())) {
                headers.put(paramHash.getKey(), paramHash.getValue());
            } else {
                logEmptyCustomParam(paramHash);
            }
        }
    }

    /**
     * Order matters: prompt and login_hint are removed first so they are set through the builder
     * and not copied again as custom parameters.
     */
    private AuthorizationRequest buildAuthRequest(Context context, Map<String, String> loginOptions) {
        // prompt defaults to "login" when the caller did not give one.
        String prompt = extractAndRemoveParam(loginOptions, "login", "prompt");
        String loginHint = extractAndRemoveParam(loginOptions, null, "login_hint");
        authRequestBuilder = createAuthRequestBuilder(context, loginOptions);

        if (!TextUtils.isEmpty(loginHint)) {
            authRequestBuilder.setLoginHint(loginHint);
        }
        // The prompt is always set, even when the caller passed an empty value.
        authRequestBuilder.setPrompt(prompt);

        return authRequestBuilder.build();
    }

    /**
     * Exposes the builder used for the current request; it is null for an instance restored from a
     * Bundle.
     */
    AuthorizationRequest.Builder getAuthRequestBuilder() {
        return authRequestBuilder;
    }

    /**
     * Builds an authorization-code request for the authorize and token URIs of the current config,
     * with no registration endpoint.
     */
    private AuthorizationRequest.Builder createAuthRequestBuilder(Context context, Map<String, String> loginOptions) {
        ServerConfig config = new ServerConfig(context);
        net.openid.appauth.AuthorizationServiceConfiguration serviceConfig = new net.openid.appauth.AuthorizationServiceConfiguration(config.buildAuthorizeUri(context), config.getTokenUri(),
                null);
        String clientId = config.getClientId();

        Map<String, String> clientAsstParams = new HashMap<>();
        // The same client-id rule as the token calls: the DCR id is used only if assertion
        // parameters were actually produced.
        if (isDcrClientAssertionEnabled(context)) {
            String dcrClientId = AuthUtils.AppLockPrefs.getPhoenixPrefs(context).getString(DCR_CLIENT_ID, "");
            clientAsstParams = getClientAssertionParams(context, config, dcrClientId);
            if (!clientAsstParams.isEmpty()) {
                clientId = dcrClientId;
            }
        }

        // Response type "code" with the configured redirect URI.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(serviceConfig, clientId, INITIAL_RESPONSE_TYPE, config.getCallbackUri());
        // The configured scopes are copied so that adding openid and device_sso does not change
        // the config's list; a scope already present is added a second time.
        List<String> scopes = new ArrayList<>(config.getScopes());
        scopes.add("openid");
        scopes.add("device_sso");

        builder.setScopes(scopes);

        AuthManager mgr = (AuthManager) AuthManager.getInstance(context);
        Map<String, String> customParams = new HashMap<>();
        // A fresh nonce from the manager is set on each built request.
        builder.setNonce(mgr.generateNonce());
        // Login options are copied after the assertion parameters. A login option with the same
        // key therefore overrides an assertion entry.
        customParams.putAll(clientAsstParams);

        if (loginOptions != null && !loginOptions.isEmpty()) {
            copyCustomParams(loginOptions, customParams);
        }

        // Assertion parameters and the remaining login options are sent as extra query parameters
        // on the authorize URL.
        builder.setAdditionalParameters(customParams);

        return builder;
    }

    /**
     * Bundle key shared by saveAuthRequestState and the restoring constructor.
     */
    private static final String SAVED_AUTH_REQUEST_KEY = "SAVED_AUTH_REQUEST_KEY";

    /**
     * Preferences key for the stored DCR client id used by the client-assertion paths.
     */
    private static final String DCR_CLIENT_ID = "dcr_client_id";

    /**
     * The authorization-code response type used by createAuthRequestBuilder.
     */
    private static final String INITIAL_RESPONSE_TYPE = "code";

    /**
     * Final step of sign-in: stores the account from the code-exchange response, applies the
     * identity credentials, and reports -1 with the result Intent or AuthError 13.
     */
    private void addAccountAndFinish(Context context, TokenResponse tokenResponse,
                                     TokenData tokenData, final AuthResultCallback callback) {
        AuthManager mgr = (AuthManager) AuthManager.getInstance(context);
        // A null result means the account could not be added, which sends the flow to the error
        // branch.
        AccountSession account = (AccountSession) mgr.addAccountFromResponse(tokenResponse);
        if (account != null) {
            // The identity credentials are applied before the account is enabled and registered,
            // so registration sees the new values.
            account.applyIdentityResult(tokenData);
            account.setAppEnabled(true);
            account.setDeviceSessionValid(true);

            // An empty push token is only logged; device registration still goes ahead.
            if (TextUtils.isEmpty(mgr.getPushToken())) {
                Telemetry.getInstance().logMessage("phnx_push_token_get_with_null_or_empty_AuthHelper_createExchangeIdentityCredentialsResponseListener_onSuccess", mgr.getPushToken());
            }
            mgr.registerDeviceForAccount(account, true);
            // An empty device secret from the exchange leaves the account's existing value
            // unchanged.
            if (!TextUtils.isEmpty(tokenData.deviceSecret)) {
                mgr.setDeviceSecret(account, tokenData.deviceSecret);
            }

            // For this account type, when the account still has no device secret, a login is
            // started whose outcome is only logged and does not block the result.
            if (mgr.isYahooAccountType() && TextUtils.isEmpty(account.getDeviceSecret())) {
                account.loginToAsdk(context, new SuccessCallback() {
                    @Override
                    public void onSuccess() {
                        // Nothing to do on success
                    }

                    @Override
                    public void onError(int errorCode) {
                        PhoenixUtils.Logger2.debug("AuthHelper", "ssoFromPhoenixToASDK: PWToken could not be added to ASDK storage");
                    }
                });
            }

            Intent result = createResultIntent(account);

            // The iaf claim is optional: a session id that fails to decode is logged and the
            // Intent is returned without "expn".
            try {
                if (!TextUtils.isEmpty(account.getSessionId())) {
                    IdTokenClaims idTokenClaims = IdTokenClaims.parse(account.getSessionId());
                    result.putExtra("expn", idTokenClaims.getIaf());
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.e("AuthHelper", "failed to decode IDToken for logging issuer auth flow type");
            }

            // The trap controller is notified before the caller gets the result.
            mgr.getTrapController().handleSignIn(context, account);

            // -1 is the value of Android's Activity.RESULT_OK.
            callback.onResult(-1, result, null);
        } else {
            // A null account ends the flow with AuthError 13 and none of the account updates
            // above.
            PhoenixUtils.Logger2.debug("AuthHelper", "exchangeIdentityCredentials error: Account could not be added");
            AuthError error = new AuthError(13, "exchangeIdentityCredentials error: Account could not be added", false);
            callback.onResult(9001, null, error);
        }
    }
}
