/*
 * Parses a push-notification JSON string into a value object for an authentication prompt. Both
 * parse methods read top-level alert fields and the nested "auth_info" object, then pass the
 * object to parseExpiry to fill in the expiry time. Required keys are read with get methods, so a
 * missing one throws JSONException out of the parser. Optional keys fall back to the org.json
 * defaults. The unmodified payload string is kept and returned by toString.
 */
package com.quatador.mobile.platform.phoenix.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class AuthNotificationInfo {
    private String path;
    private String alias;
    private String guid;
    private String requestId;
    private String noV3;
    private String yesV3;
    private String displayType;
    private Date expiryTime;
    private boolean silent;
    private String ack;
    private String statusPath;
    private String alert;
    private String alertSubtitle;

    // Raw payload of this notification
    private String rawJson;

    /**
     * Full parse. The keys path, yesv3, nov3, alias, guid, statusPath and the top-level alert are
     * required. When absent, silent defaults to false, and displayType, request_id and ack default
     * to the empty string.
     */
    public static AuthNotificationInfo parseAuthInfo(String gcmAuthInfoPayLoad) throws JSONException {
        AuthNotificationInfo info = new AuthNotificationInfo();
        info.rawJson = gcmAuthInfoPayLoad;
        JSONObject response = new JSONObject(gcmAuthInfoPayLoad);
        JSONObject gcmAuthInfo = response.getJSONObject("auth_info");

        info.path = gcmAuthInfo.getString("path");
        info.alert = response.getString("alert");
        info.yesV3 = gcmAuthInfo.getString("yesv3");
        info.noV3 = gcmAuthInfo.getString("nov3");
        info.alias = gcmAuthInfo.getString("alias");
        info.guid = gcmAuthInfo.getString("guid");
        info.statusPath = gcmAuthInfo.getString("statusPath");
        info.silent = gcmAuthInfo.optBoolean("silent");
        info.displayType = gcmAuthInfo.optString("displayType");
        info.requestId = gcmAuthInfo.optString("request_id");
        info.ack = gcmAuthInfo.optString("ack");

        return parseExpiry(gcmAuthInfo, info);
    }

    /**
     * Lighter parse. It requires alert_subtitle as well as alert, and reads only nov3, alias, guid
     * and statusPath from auth_info. Here path, yesV3, ack and displayType stay null and silent
     * stays false.
     */
    public static AuthNotificationInfo parseBasicInfo(String gcmAuthInfoPayLoad) throws JSONException {
        AuthNotificationInfo info = new AuthNotificationInfo();
        info.rawJson = gcmAuthInfoPayLoad;
        JSONObject response = new JSONObject(gcmAuthInfoPayLoad);
        JSONObject gcmAuthInfo = response.getJSONObject("auth_info");
        info.alert = response.getString("alert");
        info.alertSubtitle = response.getString("alert_subtitle");
        info.noV3 = gcmAuthInfo.getString("nov3");
        info.alias = gcmAuthInfo.getString("alias");
        info.guid = gcmAuthInfo.getString("guid");
        info.statusPath = gcmAuthInfo.getString("statusPath");
        return parseExpiry(gcmAuthInfo, info);
    }

    /**
     * expiry_time must be present, because getString throws otherwise. A value that does not match
     * the pattern is only logged, which leaves expiryTime null, and getExpiryTime then returns
     * null.
     */
    static AuthNotificationInfo parseExpiry(JSONObject gcmAuthInfo, AuthNotificationInfo info) throws JSONException {
        try {
            // Z is quoted in the pattern, so it is matched as a literal character and carries no
            // zone. Setting the UTC zone on the next line is what makes the time be read as UTC.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            info.expiryTime = format.parse(gcmAuthInfo.getString("expiry_time"));
        } catch (ParseException e) {
            PhoenixUtils.Logger2.debug("AuthNotificationInfo", "Parse time error " + e.getLocalizedMessage());
        }
        return info;
    }

    public String getAck() {
        return ack;
    }

    public String getAlert() {
        return alert;
    }

    public String getAlertSubtitle() {
        return alertSubtitle;
    }

    public String getPath() {
        return path;
    }

    public String getDisplayType() {
        return displayType;
    }

    public Date getExpiryTime() {
        return expiryTime;
    }

    public String getGuid() {
        return guid;
    }

    public String getNoV3() {
        return noV3;
    }

    public String getStatusPath() {
        return statusPath;
    }

    public String getYesV3() {
        return yesV3;
    }

    public boolean isSilent() {
        return silent;
    }

    // Returns the raw payload of this notification
    @Override
    public String toString() {
        // NotificationHandler stores this string as the pending notification, so it must stay the
        // unmodified payload.
        return rawJson;
    }
}
