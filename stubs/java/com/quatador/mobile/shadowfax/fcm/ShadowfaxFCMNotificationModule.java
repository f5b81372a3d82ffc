// Stand-in for the push messaging SDK (not served): a registered set of notification filters.
package com.quatador.mobile.shadowfax.fcm;

import com.google.firebase.messaging.RemoteMessage;

public class ShadowfaxFCMNotificationModule {
    private final FCMNotificationListenerConfig config;

    ShadowfaxFCMNotificationModule(FCMNotificationListenerConfig config) {
        this.config = config;
    }

    boolean deliver(RemoteMessage message) {
        boolean handled = false;
        for (ShadowfaxFCMNotificationFilter filter : config.filters) {
            handled |= filter.deliver(message);
        }
        return handled;
    }
}
