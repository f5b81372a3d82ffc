// Stand-in for the push messaging SDK (not served): a registered set of notification filters,
// with the in-memory registration of ShadowfaxNotificationModule.
package com.quatador.mobile.shadowfax.fcm;

import com.google.firebase.messaging.RemoteMessage;
import com.quatador.mobile.shadowfax.ShadowfaxNotificationModule;

public class ShadowfaxFCMNotificationModule extends ShadowfaxNotificationModule {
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
