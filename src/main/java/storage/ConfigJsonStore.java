package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.yahoo.android.yconfig.internal.FetchParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConfigUtils;

/**
 * Persistent state of the config SDK: the parsed config snapshots by file name, the mapping from
 * cookie id to the latest snapshot, ETags, checksum, last fetch time per guid, the opted-in bucket
 * selections and the debug switches.
 */
public final class ConfigJsonStore {
    private static final String PREFS = "yconfig_store";
    private static final String VALUE = "value:";
    private static final String FETCH = "fetch:";
    private static final String LATEST = "latestConfig";
    private static final String ETAGS = "etags";
    private static final String CHECKSUM = "checksum";
    private static final String SELECTION = "selection";
    private static final String OVERRIDE = "overrideMode";
    private static final String VERSION_CHECK = "versionCheck";
    private static final String BYPASS_DELAY = "bypassDelay";
    private static final String DISABLED = "disabled";

    private static Context context;

    private ConfigJsonStore() {}

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    private static SharedPreferences prefs() {
        if (context == null) {
            throw new IllegalStateException("ConfigJsonStore is not initialised");
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject readJson(String key) {
        String text = prefs().getString(key, null);
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean hasCallback(FetchParams param) {
        return param != null && param.callback != null;
    }

    /** Records that a fetch for this guid has just completed. */
    public static void saveGuid(String guid) {
        prefs().edit().putLong(FETCH + guid, System.currentTimeMillis()).apply();
    }

    public static long getLastFetchTime(String guid) {
        return prefs().getLong(FETCH + guid, 0);
    }

    /** Stores a parsed snapshot under its file name and makes it the latest one. */
    public static synchronized void saveExperiments(String json, String fileName) {
        JSONObject latest = getLatestConfig();
        if (latest == null) latest = new JSONObject();
        try {
            latest.put("latest", fileName);
        } catch (JSONException ignored) {
        }
        prefs().edit().putString(VALUE + fileName, json).putString(LATEST, latest.toString()).commit();
    }

    /**
     * Keeps the checksum and ETag of the response, and maps the response's cookie id to its
     * snapshot file.
     */
    public static synchronized void saveCheckpoint(FetchParams param) {
        if (param == null || param.transport == null) return;
        String idHash = ConfigUtils.hash(param.transport.getYCookieId());
        String key = ConfigUtils.isEmpty(idHash) ? "default" : idHash;
        SharedPreferences.Editor editor = prefs().edit();
        String checksum = param.transport.getChecksum();
        if (checksum != null) editor.putString(CHECKSUM, checksum);
        String etag = param.transport.getEtag();
        if (!ConfigUtils.isEmpty(etag)) {
            JSONObject etags = getEtags();
            if (etags == null) etags = new JSONObject();
            try {
                etags.put(key, etag);
            } catch (JSONException ignored) {
            }
            editor.putString(ETAGS, etags.toString());
        }
        String fileName = param.transport.getFileName();
        if (!ConfigUtils.isEmpty(fileName)) {
            JSONObject latest = getLatestConfig();
            if (latest == null) latest = new JSONObject();
            try {
                latest.put(key, fileName);
            } catch (JSONException ignored) {
            }
            editor.putString(LATEST, latest.toString());
        }
        editor.commit();
    }

    public static boolean hasSameChecksum(String checksum) {
        String saved = prefs().getString(CHECKSUM, null);
        return saved != null && saved.equals(checksum);
    }

    public static JSONObject getEtags() {
        return readJson(ETAGS);
    }

    /** {"latest": file name, <cookie id hash>: file name, ...}, or null before any save. */
    public static JSONObject getLatestConfig() {
        return readJson(LATEST);
    }

    /** The snapshot for the cookie id, falling back to the latest one; "" when none. */
    public static String getCacheFromCookie(String cookie) {
        JSONObject latest = getLatestConfig();
        if (latest == null) return "";
        String name = "";
        if (!ConfigUtils.isEmpty(cookie)) {
            name = latest.optString(ConfigUtils.hash(ConfigUtils.parseYCookie(cookie)));
        }
        if (ConfigUtils.isEmpty(name)) {
            name = latest.optString("latest");
        }
        return ConfigUtils.isEmpty(name) ? "" : readValue(name);
    }

    public static boolean hasValue(String name) {
        return prefs().contains(VALUE + name);
    }

    public static String readValue(String name) {
        return prefs().getString(VALUE + name, "");
    }

    public static boolean hasSameContent(String json, String name) {
        return json != null && json.equals(prefs().getString(VALUE + name, null));
    }

    /** Deletes the raw file of that name. */
    public static void clearValue(String name) {
        file(name).delete();
    }

    /** Raw config document stored as a file under that name, or null. */
    public static String getFileContent(String name) {
        File f = file(name);
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private static File file(String name) {
        return new File(new File(context.getFilesDir(), "yconfig"), name);
    }

    public static void remove(String name) {
        prefs().edit().remove(VALUE + name).apply();
    }

    public static void commit() {
        prefs().edit().commit();
    }

    /** Forgets every snapshot and the latest mapping; selections and switches stay. */
    public static synchronized void reset() {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(VALUE)) editor.remove(key);
        }
        editor.remove(LATEST).remove(CHECKSUM).remove(ETAGS).commit();
    }

    public static void clear() {
        prefs().edit().clear().commit();
    }

    public static JSONObject getBucketSelection() {
        JSONObject selection = readJson(SELECTION);
        return selection == null ? new JSONObject() : selection;
    }

    /** A null variant removes the selection of that experiment. */
    public static synchronized void storeSelection(String experiment, String variant) {
        JSONObject selection = getBucketSelection();
        try {
            if (variant == null) {
                selection.remove(experiment);
            } else {
                selection.put(experiment, variant);
            }
        } catch (JSONException ignored) {
        }
        prefs().edit().putString(SELECTION, selection.toString()).commit();
    }

    /** Selects the bucket and turns on override mode, which applies from the next start. */
    public static synchronized void optIn(String experiment, String bucket) {
        storeSelection(experiment, bucket);
        prefs().edit().putBoolean(OVERRIDE, true).commit();
    }

    /** Drops the selection; override mode ends with the last one. */
    public static synchronized void optOut(String experiment, String bucket) {
        JSONObject selection = getBucketSelection();
        if (bucket == null || bucket.equals(selection.optString(experiment, null))) {
            storeSelection(experiment, null);
        }
        if (getBucketSelection().length() == 0) {
            prefs().edit().putBoolean(OVERRIDE, false).commit();
        }
    }

    public static boolean isOverrideMode() {
        return prefs().getBoolean(OVERRIDE, false);
    }

    public static boolean isVersionCheckEnabled() {
        return prefs().getBoolean(VERSION_CHECK, true);
    }

    public static boolean isDelayBypassed() {
        return prefs().getBoolean(BYPASS_DELAY, false);
    }

    public static boolean isDelayBypassedFor(Context ctx) {
        return isDelayBypassed();
    }

    public static boolean isDisabled(Context ctx) {
        return prefs().getBoolean(DISABLED, false);
    }
}
