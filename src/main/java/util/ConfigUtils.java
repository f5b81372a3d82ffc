/*
 * Static helpers with no state of their own beyond one private SharedPreferences file, which
 * stores the cookie hash and the device id. The cookie helpers work in both directions: from a
 * CookieStore and a Uri to a Cookie header, and from a Cookie header to the id inside its Y
 * cookie. The time checks compare bounds in seconds with the clock, and the rest wrap Android
 * services for connectivity, package info and preferences.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Helpers of the config SDK: text checks, cookies, device id and time windows.
 */
public final class ConfigUtils {
    /**
     * Name of the preferences file that storeCookieHash and getDeviceId share.
     */
    private static final String PREFS = "yconfig_utils";

    private ConfigUtils() {}

    /**
     * Only null or zero length counts as empty here, so "  " is not empty; isNullOrEmpty trims
     * first, so it treats "  " as empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    /** Bounds are in seconds; the window includes both ends. */
    public static boolean isInRangeAt(long start, long end, long nowSeconds) {
        // With start 100 and end 200, both 100 and 200 fall inside and 201 does not; a start after
        // the end never matches.
        return start <= nowSeconds && nowSeconds <= end;
    }

    public static boolean isInRange(long start, long end) {
        // Milliseconds are divided down to whole seconds to match the bounds.
        return isInRangeAt(start, end, System.currentTimeMillis() / 1000);
    }

    /** Hex SHA-256 of the text; an empty text gives "". */
    public static String hash(String text) {
        if (isEmpty(text)) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each signed byte prints as two hex digits (-1 gives "ff"), so a 32-byte digest
                // gives 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Path "/" covers the whole domain, maxAge is in seconds, and version 0 makes it a
     * Netscape-style cookie.
     */
    public static HttpCookie createCookie(String name, String value, String domain, boolean secure, long maxAge) {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath("/");
        cookie.setSecure(secure);
        cookie.setMaxAge(maxAge);
        cookie.setVersion(0);
        return cookie;
    }

    public static void storeCookieHash(String hash, Context context) {
        // apply writes to disk in the background but updates the in-memory preferences at once.
        prefs(context).edit().putString("cookieHash", hash).apply();
    }

    /**
     * The id field of a Y cookie value, e.g. "v=1&n=abc&l=xyz" gives "xyz" ("n" when no "l").
     */
    public static String parseYCookie(String value) {
        if (isEmpty(value)) {
            return null;
        }
        // Decoded once before splitting, so an encoded %26 also acts as a separator.
        String decoded = decode(value);
        String fallback = null;
        for (String part : decoded.split("&")) {
            int eq = part.indexOf('=');
            // Skips parts with no '=' or an empty key, such as "x" or "=v".
            if (eq <= 0) continue;
            String k = part.substring(0, eq);
            String v = part.substring(eq + 1);
            // The first "l" wins at once, while "n" keeps its last value: "n=a&n=b" gives "b".
            if ("l".equals(k)) return v;
            if ("n".equals(k)) fallback = v;
        }
        return fallback;
    }

    /** The Y cookie id found in a Cookie header, or null. */
    public static String parseCookieValue(String cookieHeader) {
        if (isEmpty(cookieHeader)) {
            return null;
        }
        for (String part : cookieHeader.split(";")) {
            String p = part.trim();
            // Only the first cookie named exactly "Y" is read; trimming removes the space after
            // each ";".
            if (p.startsWith("Y=")) {
                return parseYCookie(p.substring(2));
            }
        }
        return null;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A random id made once per installation. */
    public static synchronized String getDeviceId(Context context) {
        // Synchronized on the class, so concurrent first calls in one process create one id, and
        // the next call reads it from the preferences that apply has already updated.
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    public static String getCookieHeader(CookieStore store, Uri uri) {
        return buildCookieHeader(store, uri);
    }

    /** "name=value; name2=value2" of the cookies of the store that apply to the uri. */
    public static String buildCookieHeader(CookieStore store, Uri uri) {
        // With no store, the header is empty.
        if (store == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        java.util.List<HttpCookie> cookies;
        try {
            // With no uri or no host, every cookie in the store is taken unfiltered; otherwise
            // only the cookies the store matches to that URI.
            cookies = uri == null || uri.getHost() == null ? store.getCookies() : store.get(new URI(uri.toString()));
        } catch (Exception e) {
            try {
                // When the Uri text is not a valid URI, it is rebuilt from scheme, authority and
                // path, dropping query and fragment, so the constructor quotes illegal characters;
                // if that also fails, no cookies are sent.
                cookies = store.get(new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, null));
            } catch (Exception e2) {
                cookies = java.util.Collections.emptyList();
            }
        }
        for (HttpCookie cookie : cookies) {
            if (sb.length() > 0) sb.append("; ");
            // Name and value are written as stored, with no quoting and none of the cookie's
            // attributes.
            sb.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return sb.toString();
    }

    /** Package name and version name of the app. */
    public static String[] getAppInfo(Context context) {
        // The package name is always returned; the version stays "" when it is missing or the
        // lookup fails.
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName == null ? "" : info.versionName;
        } catch (Exception ignored) {
        }
        return new String[] {context.getPackageName(), version};
    }

    public static String decode(String value) {
        if (value == null) {
            return null;
        }
        // A "+" becomes a space; malformed escapes such as "%zz" throw, and the input is then
        // returned unchanged.
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
