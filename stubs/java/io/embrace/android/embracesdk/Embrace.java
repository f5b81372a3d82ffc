// Stand-in for the Embrace monitoring SDK (not served by any registry). It sends nothing:
// it keeps the session state the app reads back and writes the rest to the log.
package io.embrace.android.embracesdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Embrace {
    private static final String TAG = "Embrace";
    private static final Embrace INSTANCE = new Embrace();

    private final Map<String, String> sessionProperties = new HashMap<>();
    private final String deviceId = UUID.randomUUID().toString();
    private boolean started;
    private String userIdentifier;

    private Embrace() {
    }

    public static Embrace getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Context context) {
        started = true;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public synchronized boolean addSessionProperty(String key, String value, boolean permanent) {
        sessionProperties.put(key, value);
        return true;
    }

    public void logException(Throwable throwable, Severity severity) {
        Log.println(severity == Severity.ERROR ? Log.ERROR : severity == Severity.WARNING ? Log.WARN : Log.INFO,
                TAG, Log.getStackTraceString(throwable));
    }

    public void logWarning(String message) {
        Log.w(TAG, message);
    }

    public void addBreadcrumb(String message) {
        Log.i(TAG, message);
    }

    public synchronized void setUserIdentifier(String userId) {
        userIdentifier = userId;
    }

    public synchronized void clearUserIdentifier() {
        userIdentifier = null;
    }

    public void endAppStartup() {
        Log.i(TAG, "app startup ended");
    }

    public void startMoment(String name, String identifier, Map<String, Object> properties) {
        Log.i(TAG, "start moment " + name);
    }

    public void endMoment(String name, String identifier, Map<String, Object> properties) {
        Log.i(TAG, "end moment " + name);
    }
}
