/*
 * Per-process config metadata. It holds the app version code, OS release and locale read at
 * construction, in-memory sets of defaulted and read property keys, and a one-shot retry timer.
 * Persistent values (saved app version, OS version, locale and last fetch time) live in the
 * "yconfig_meta" SharedPreferences. saveMeta writes the current values there, and the getSaved*
 * and getLastFetch methods read them back, falling back to 0 or "". The key sets are locked on the
 * sets themselves, and the timer on retryLock.
 */
package com.yahoo.android.yconfig.internal;

import app.logging.AppLogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Data class with metadata related to when configuration related operations
 * last ran.
 */
public class ConfigMeta {
    private final SharedPreferences preferences;
    private final Context context;
    private boolean debug;
    private int appVersionCode = 0;
    private String osVersion = "";
    private String locale = "";
    /**
     * Keys are kept as strings; the getters parse each one into a PropertyKey in a fresh set.
     */
    private Set<String> defaultedKeys;
    private Set<String> readKeys;
    /**
     * Non-null only while a retry is pending. scheduleRetry replaces it and cancelRetry sets it
     * back to null.
     */
    private Timer retryTimer;
    private Object retryLock;
    private boolean enabled;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, which is one hour; nothing in this class changes it.
     */
    private long fetchInterval;

    public ConfigMeta(Context context) {
        this.retryLock = new Object();
        this.defaultedKeys = new HashSet<String>();
        this.readKeys = new HashSet<String>();
        this.enabled = true;
        this.fetchInterval = 60 * 60 * 1000;
        this.context = context;
        // Multi-process mode makes writes from other processes get re-read when the preferences
        // are obtained again.
        preferences = context.getSharedPreferences("yconfig_meta", Context.MODE_MULTI_PROCESS);
        try {
            // The package lookup runs first. If it throws, osVersion and locale are never assigned
            // and keep "", and appVersionCode stays 0.
            appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            osVersion = Build.VERSION.RELEASE;
            locale = Locale.getDefault().toString();
        } catch (Exception e) {
            AppLogger.errorWithCause("YCONFIG", e.getMessage(), e);
        }
    }

    /**
     * This runs synchronously. commit blocks until the cleared file is written, unlike the apply
     * calls used by the setters.
     */
    public void clearAll() {
        if (debug) {
            AppLogger.debug("YCONFIG", "Clear all ConfigMeta data synchronously.");
        }
        clearDefaultedKeys();
        clearReadKeys();
        cancelRetry();
        if (preferences != null) {
            preferences.edit().clear().commit();
        }
    }

    public void clearDefaultedKeys() {
        synchronized (defaultedKeys) {
            defaultedKeys.clear();
        }
    }

    public void clearReadKeys() {
        synchronized (readKeys) {
            readKeys.clear();
        }
    }

    public void cancelRetry() {
        synchronized (retryLock) {
            if (retryTimer != null) {
                if (debug) {
                    AppLogger.debug("YCONFIG", "Clear retry.");
                }
                // cancel stops the timer thread and drops its pending task. purge removes
                // cancelled tasks, and setting the field to null lets the next scheduleRetry start
                // fresh.
                retryTimer.cancel();
                retryTimer.purge();
                retryTimer = null;
            }
        }
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public String getLocale() {
        return locale;
    }

    public String getOsVersion() {
        return osVersion;
    }

    /**
     * The keys are parsed while the lock is held, but a new set is returned, so callers iterate it
     * without any lock.
     */
    public Set<PropertyKey> getDefaultedProperties() {
        Set<PropertyKey> properties = new HashSet<PropertyKey>();
        synchronized (defaultedKeys) {
            Iterator i = defaultedKeys.iterator();
            while (i.hasNext()) {
                properties.add(PropertyKey.parse((String)i.next()));
            }
            return properties;
        }
    }

    public long getFetchInterval() {
        return fetchInterval;
    }

    public Set<PropertyKey> getReadProperties() {
        Set<PropertyKey> properties = new HashSet<PropertyKey>();
        synchronized (readKeys) {
            Iterator i = readKeys.iterator();
            while (i.hasNext()) {
                properties.add(PropertyKey.parse((String)i.next()));
            }
            return properties;
        }
    }

    public int getSavedAppVersion() {
        int versionCode = 0;
        if (preferences != null) {
            versionCode = preferences.getInt("appVersion", 0);
        }
        return versionCode;
    }

    public String getSavedLocale() {
        String locale = "";
        if (preferences != null) {
            locale = preferences.getString("locale", "");
        }
        return locale;
    }

    public String getSavedOsVersion() {
        String version = "";
        if (preferences != null) {
            version = preferences.getString("osVersion", "");
        }
        return version;
    }

    public long getLastFetch() {
        long lastFetch = 0;
        if (preferences != null) {
            lastFetch = preferences.getLong("lastFetch", 0);
        }
        return lastFetch;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * These are three separate edits, each applied asynchronously. They are not one atomic write,
     * so a reader can briefly see only some of the new values.
     */
    public void saveMeta() {
        if (preferences != null) {
            preferences.edit().putInt("appVersion", appVersionCode).apply();
            preferences.edit().putString("osVersion", osVersion).apply();
            preferences.edit().putString("locale", locale).apply();
        }
    }

    /**
     * At most one retry is pending at a time, because any earlier timer is cancelled first.
     * cancelRetry re-enters retryLock, which works because Java monitors are reentrant. Example:
     * scheduleRetry(task, 5000) called twice a second apart runs only the second task, 5 s after
     * the second call.
     */
    public synchronized void scheduleRetry(TimerTask retryTask, long retryDelay) {
        synchronized (retryLock) {
            if (debug) {
                AppLogger.debug("YCONFIG", "Record retry after " + retryDelay + " msecs.");
            }
            cancelRetry();
            retryTimer = new Timer("retry-scheduler");
            retryTimer.schedule(retryTask, retryDelay);
        }
    }

    public void setLastFetch(long time) {
        if (preferences != null) {
            preferences.edit().putLong("lastFetch", time).apply();
        }
    }

}
