package com.yahoo.android.yconfig.internal;

/**
 * Told when the fetch for a pending cookie store has ended, with that store's key.
 */
public interface EventType {
    void onCookieProcessed(String key);
}
