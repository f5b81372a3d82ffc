package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Base64;

import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AuthUtils {
  static boolean hasIdpTopLevelDomain(Context context) {
    BaseBundle appMetaData =  PhoenixUtils.AppMetadata.getMetaData(context);
    return appMetaData != null && !TextUtils.isEmpty(appMetaData.getString("phoenix_oath_idp_top_level_domain"));
  }

  /**
   * Check if Google Play Services is available on this device.
   */
  static boolean isPlayServicesAvailable(Context context) {
    com.google.android.gms.common.GoogleApiAvailability playServicesAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
    int resultCode = playServicesAvailability.isGooglePlayServicesAvailable(context);
    return resultCode == 0;
  }

  static class AppLockPrefs {
    static final long defaultLockInterval = TimeInterval.FIFTEEN_SECONDS.getMillis();
    static String accountPrefKey;
    static String accountDeviceKey;
    static String appLockPrefKey;

    static void initKeys(Context context) {
      String pkgName = context.getPackageName();
      accountPrefKey = "v2_" + pkgName + "_acpr";
      accountDeviceKey = "v2_" + pkgName + "_acde";
      appLockPrefKey = "v2_" + pkgName + "_appr";
    }

    /**
     * Migrate old lock settings to account_lock and app_lock
     * @param context Application context
     */
    static void migrateLockSettings(Context context) {
      if(AppLockManager.getInstance().isDeviceSecure(context) && (!AppLockManager.getInstance().isCredentialAvailable(context))) {
        // Device is secure but no lock credential is available: override the lock settings
        putPhoenixBoolean(context, "account_lock", false);
        putPhoenixBoolean(context, "app_lock", false);
        putPhoenixLong(context, "app_lock_interval", TimeInterval.ONE_MINUTE.getMillis());
        return;
      }
      if(getPackagePrefs(context).contains(accountPrefKey)) { // old lock settings exist
        boolean accountLock = getPackageBoolean(context, accountPrefKey, true);
        boolean accountDeviceLock = getPackageBoolean(context, accountDeviceKey, true);
        putPhoenixBoolean(context, "account_lock", accountLock || accountDeviceLock);
      }

      if(getPackagePrefs(context).contains(appLockPrefKey)) {
        putPhoenixBoolean(context, "app_lock", getPackageBoolean(context, appLockPrefKey, false));
      }
      TimeInterval timeInterval = TimeInterval.ONE_MINUTE;
      // Migration for background interval setting
      long lockInterval = getPackageLong(context, "lt", timeInterval.getMillis());
      if (lockInterval == 200) {
        putPhoenixLong(context, "app_lock_interval", defaultLockInterval);
      } else {
        putPhoenixLong(context, "app_lock_interval", lockInterval);
      }

      if(getPackagePrefs(context).contains("allts")) { // legacy app background time key
        putPhoenixLong(context, "app_background_time", getPackageLong(context, "allts", timeInterval.getMillis()));
      }
    }

    static SharedPreferences getPackagePrefs(Context context) {
      return context.getSharedPreferences(context.getPackageName(), 0);
    }

    static SharedPreferences getPhoenixPrefs(Context context) {
      return context.getSharedPreferences("phoenix_preferences", 0);
    }

    static boolean getPackageBoolean(Context context, String key, boolean defaultValue) {
      return getPackagePrefs(context).getBoolean(key, defaultValue);
    }

    static boolean getPhoenixBoolean(Context context, String key, boolean defaultValue) {
      return getPhoenixPrefs(context).getBoolean(key, defaultValue);
    }

    static String getPackageString(Context context, String key) {
      return getPackagePrefs(context).getString(key, "");
    }

    static String getPhoenixString(Context context, String key) {
      return getPhoenixPrefs(context).getString(key, "");
    }

    static long getPackageLong(Context context, String key, long defaultValue) {
      return getPackagePrefs(context).getLong(key, defaultValue);
    }

    static long getPhoenixLong(Context context, String key, long defaultValue) {
      return getPhoenixPrefs(context).getLong(key, defaultValue);
    }

    static void putPackageBoolean(Context context, String key, boolean value) {
      getPackagePrefs(context).edit().putBoolean(key, value).apply();
    }

    static void putPhoenixBoolean(Context context, String key, boolean value) {
      getPhoenixPrefs(context).edit().putBoolean(key, value).apply();
    }

    static void putPackageString(Context context, String key, String value) {
      SharedPreferences.Editor editor = getPackagePrefs(context).edit();
      editor.putString(key, value);
      editor.apply();
    }

    static void putPhoenixString(Context context, String key, String value) {
      SharedPreferences.Editor editor = getPhoenixPrefs(context).edit();
      editor.putString(key, value);
      editor.apply();
    }

    static void removeFromPhoenixPrefs(Context context, String key) {
      getPhoenixPrefs(context).edit().remove(key).apply();
    }

    static void putPackageLong(Context context, String key, long value) {
      getPackagePrefs(context).edit().putLong(key, value).apply();
    }

    static void putPhoenixLong(Context context, String key, long value) {
      getPhoenixPrefs(context).edit().putLong(key, value).apply();
    }
  }

  static class CookieListJoiner {
    /**
     * Helper method to join a given list of cookie strings by a delimiter
     * @param cookiesStrings list of cookie strings
     * @return the joined string of cookies
     */
    static String joinWithSeparator(List<String> cookiesStrings) {
      if (cookiesStrings == null || cookiesStrings.size() == 0) {
        return "";
      }

      StringBuilder sb = new StringBuilder(cookiesStrings.get(0));
      for (int i = 1; i < cookiesStrings.size(); i++) {
        sb.append("\u0002");
        sb.append(cookiesStrings.get(i));
      }

      return sb.toString();
    }
  }

  static class CookieUtils {

    /**
     * Finds a cookie by name and returns the whole cookie string(name = value)
     * @param jsonString the json string return by server
     * @param name the cookie name we want to find
     * @return the cookie string we want to find or "" if the cookie is not present in jsonString
     */
    static String findCookieString(String jsonString, String name) {
      try {
        JSONArray jsonCookieArray = new JSONArray(jsonString);
        for (int i = 0; i < jsonCookieArray.length(); i++) {
          JSONObject cookieJson = jsonCookieArray.getJSONObject(i);
          String cookieName = cookieJson.getString("name");
          String cookieValue = cookieJson.getString("value");
          if (name.equals(cookieName)) {
            return cookieName + "=" + cookieValue;
          }
        }
      } catch (Exception e) {
        PhoenixUtils.Logger2.debug("Utils", "findCookieStringFromJsonByName: There is exception when parsing cookies");
      }
      return "";
    }

    /**
     * Takes a list of cookies and returns them as name=value pairs, each followed by ";"
     * @param cookies the cookie list
     * @return the concatenated cookie string
     */
    static String cookiesToString(List<HttpCookie> cookies) {
      if (cookies == null) {
        return "";
      }
      StringBuffer sb = new StringBuffer();
      for (HttpCookie cookie: cookies) {
        sb.append(cookie.getName()).append("=").append(cookie.getValue()).append(";");
      }
      return sb.toString();
    }

    /**
     * Checks that the cookie string holds exactly one cookie with the given name
     * and that its domain, if any, matches the login host.
     */
    static boolean isValidCookie(Context context, final String name, final String cookiesString) {
      if(TextUtils.isEmpty(name)) {
        return false;
      }

      if(TextUtils.isEmpty(cookiesString)) {
        return false;
      }

      List<HttpCookie> valList;
      try {
        valList = HttpCookie.parse(cookiesString);
      } catch (Exception e) {
        PhoenixUtils.Logger2.logError("Utils", "isValidCookie: cookie string is not parsable", e);
        return false;
      }

      // 1. multiple cookies are not allowed here
      if (valList == null || valList.size() != 1) {
        return false;
      }
      // 2. expectedName and cookie name are different
      HttpCookie cookie = valList.get(0);
      if (!name.equals(cookie.getName())) {
        return false;
      }
      // 3. cookie domain doesn't match with login host. Don't worry about the top level domain.
      String domain = cookie.getDomain();
      String loginHost = ServerConfig.buildLoginHost(context);
      return TextUtils.isEmpty(domain) || loginHost.endsWith(domain) || loginHost.equals(domain.startsWith(".") ? domain.substring(1) : domain);
    }

    /**
     * Helper method to parse json string list body into cookie list
     * @param input JSON parseable string
     * @return the list of cookies
     */
    static List<HttpCookie> parseCookiesJson(String input) {
      List<HttpCookie> result = new ArrayList<>();
      try {
        JSONArray jsonArray = new JSONArray(input);

        // Loop over the array elements
        for (int idx = 0; idx < jsonArray.length(); idx++) {
          JSONObject currentJson = jsonArray.getJSONObject(idx);
          String cookieName = currentJson.getString("name");
          // B and BX cookies are skipped once cookies have been expired
          if ("B".equals(cookieName) || "BX".equals(cookieName)) { // just check the name here
            if (AuthManager.cookieExpired) {
              continue;
            }
          }
          String cookieString = cookieName + "=" + currentJson.getString("value");
          String cookieValueEncoded = cookieString;
          HttpCookie cookie = HttpCookie.parse(cookieValueEncoded).get(0);
          if (!TextUtils.isEmpty(cookie.getDomain())) {
            result.add(cookie);
          }
        }
      } catch (Exception e) {
        PhoenixUtils.Logger2.debug("Utils", "parseJsonToCookieList: There is exception when parsing cookies");
      }
      return result;
    }
  }

  static class JwtParser {

    static JSONObject decodeJwtPayload(String jsonWebToken) throws JSONException {
      if (jsonWebToken == null || jsonWebToken.isEmpty()) {
        throw new IllegalArgumentException("Null or empty argument");
      }
      String[] sections = jsonWebToken.split("\\.");
      if (sections.length != 3) {
        throw new IllegalArgumentException("Invalid data format, not a JWT header.payload.signature string");
      }
      byte[] payloadBytes = Base64.decode(sections[1], Base64.URL_SAFE);
      String payload = new String(payloadBytes, StandardCharsets.UTF_8);
      return new JSONObject(payload);
    }
  }
}
