// Stand-in for the push messaging SDK's Amazon device messaging part (not served).
package com.quatador.mobile.shadowfax.adm;

import android.content.Intent;

public class ShadowfaxADMNotificationFilter {
    public interface INotificationListener {
        void onNotificationReceived(Intent intent);
    }

    private String path;
    private String equal;
    private INotificationListener listener;

    public ShadowfaxADMNotificationFilter withNextPath(String key) {
        path = key;
        return this;
    }

    public ShadowfaxADMNotificationFilter withEqual(String value) {
        equal = value;
        return this;
    }

    public void setNotificationListener(INotificationListener listener) {
        this.listener = listener;
    }

    boolean deliver(Intent intent) {
        String value = path == null ? null : intent.getStringExtra(path);
        if (listener != null && (path == null || (value != null && (equal == null || equal.equals(value))))) {
            listener.onNotificationReceived(intent);
            return true;
        }
        return false;
    }
}
