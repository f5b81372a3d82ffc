package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Logs that an account notification arrived, with the fields of its "meta" block.
 */
final class NotificationTracker {

    private NotificationTracker() {
    }

    static void trackNotificationReceived(Context context, String eventName, JSONObject meta) {
        Map<String, Object> params = new HashMap<>();
        if (meta != null) {
            for (Iterator<String> keys = meta.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, meta.opt(key));
            }
        }
        Telemetry.getInstance().logEvent(eventName, params);
    }
}
