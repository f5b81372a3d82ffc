// Stand-in for the push messaging SDK (not served): a filter over the data of a push message.
package com.quatador.mobile.shadowfax.fcm;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShadowfaxFCMNotificationFilter {
    public interface INotificationListener {
        void onNotificationReceived(RemoteMessage message);
    }

    private final List<String> path = new ArrayList<>();
    private String equal;
    private INotificationListener listener;

    public ShadowfaxFCMNotificationFilter withNextPath(String key) {
        path.add(key);
        return this;
    }

    public ShadowfaxFCMNotificationFilter withEqual(String value) {
        equal = value;
        return this;
    }

    public void setNotificationListener(INotificationListener listener) {
        this.listener = listener;
    }

    /** Follows the path through the message data (the first key, then JSON objects) and compares. */
    boolean matches(RemoteMessage message) {
        if (path.isEmpty()) return true;
        Object node = message.getData().get(path.get(0));
        try {
            for (int i = 1; i < path.size() && node != null; i++) {
                JSONObject json = node instanceof JSONObject ? (JSONObject) node : new JSONObject(node.toString());
                node = json.opt(path.get(i));
            }
        } catch (Exception e) {
            return false;
        }
        return node != null && (equal == null || equal.equals(node.toString()));
    }

    boolean deliver(RemoteMessage message) {
        if (listener != null && matches(message)) {
            listener.onNotificationReceived(message);
            return true;
        }
        return false;
    }
}
