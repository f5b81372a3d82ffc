/*
 * Keeps string key/value pairs in a concurrent map and an ordered list of event lines. Each
 * logEvent and logError call formats one line and hands it to record, which appends it to the list
 * and writes it to the debug log. The device and Android id getters read the application context
 * from the registry and return an empty string when no context is registered.
 */
package cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.logging.AppLogger;
import context.ApplicationContextRegistry;
import util.ConfigUtils;

/**
 * In-memory store; each event is logged and kept in order, with the values in force.
 */
public class CacheStoreImpl implements CacheStore {
    /**
     * ConcurrentHashMap rejects null keys and values, so put skips a pair when either is null, and
     * get or remove with a null key throws NullPointerException.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();
    /**
     * The list is synchronized so concurrent record calls keep every line; getEvents hands out a
     * copy, so callers do not see lines added later.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void put(String key, String value) {
        if (key != null && value != null) values.put(key, value);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void putAssigned(Set<String> assigned) {
        // The set is stored as one comma-joined string under "_assigned", in the set's iteration
        // order; an empty set stores an empty string and a null set stores nothing.
        if (assigned != null) put("_assigned", TextUtils.join(",", assigned));
    }

    @Override
    public void logEvent(String name, Map<String, Object> extra) {
        // For example, name "open" with extra {a=1} records "open {a=1}", and a null extra records
        // just "open".
        record(name + (extra == null ? "" : " " + extra));
    }

    @Override
    public void logEvent(int code, long durationMillis, Map<String, Object> extra) {
        record("fetch code=" + code + " ms=" + durationMillis + (extra == null ? "" : " " + extra));
    }

    @Override
    public void logError(int code, Map<String, Object> extra) {
        record("error code=" + code + (extra == null ? "" : " " + extra));
    }

    private void record(String line) {
        events.add(line);
        AppLogger.debug("YCONFIG", line);
    }

    public List<String> getEvents() {
        return new ArrayList<>(events);
    }

    /**
     * The registry throws IllegalStateException when it has no context, so this returns null and
     * the id getters fall back to an empty string.
     */
    private Context context() {
        try {
            return ApplicationContextRegistry.INSTANCE.getApplicationContext();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    @Override
    public String getDeviceId() {
        Context context = context();
        return context == null ? "" : ConfigUtils.getDeviceId(context);
    }

    /** No advertising id service here. */
    @Override
    public String getAdvertiserId() {
        return "";
    }

    @SuppressLint("HardwareIds")
    @Override
    public String getAndroidId() {
        Context context = context();
        if (context == null) return "";
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure may return null, so callers always receive a non-null string.
        return id == null ? "" : id;
    }
}
