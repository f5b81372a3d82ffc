/*
 * Holds the string fields of an OAuth2 token response, filled from the raw JSON by fromJson.
 */
package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class parsed from OAuth2 API responses
 */
class TokenData {
    String accessToken;
    String refreshToken;
    String idToken;
    String cookies;
    String deviceSecret;
    String tcrumb;
    String expiresIn;
    String idTokenHint;

    /**
     * Absent keys become empty strings through optString rather than null, so callers test for
     * emptiness; expires_in stays a string such as "3600". Text that is not a JSON object throws
     * JSONException.
     */
    static TokenData fromJson(String rawResponseJson) throws JSONException {
        TokenData out = new TokenData();
        JSONObject json = new JSONObject(rawResponseJson);
        out.accessToken = json.optString("access_token");
        out.refreshToken = json.optString("refresh_token");
        out.idToken = json.optString("id_token");
        out.cookies = json.optString("cookies");
        out.deviceSecret = json.optString("device_secret");
        out.tcrumb = json.optString("tcrumb");
        out.expiresIn = json.optString("expires_in");
        out.idTokenHint = json.optString("id_token_hint");
        return out;
    }
}
