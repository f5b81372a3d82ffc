// Stand-in for the push messaging SDK (not served): no push service is reached; messages handed
// to onMessageReceived go to the filters of the registered modules.
package com.quatador.mobile.shadowfax.fcm;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShadowfaxFCM {
    private static ShadowfaxFCM instance;
    private final List<ShadowfaxFCMNotificationModule> modules = new CopyOnWriteArrayList<>();

    private ShadowfaxFCM() {}

    public static synchronized ShadowfaxFCM getInstance(Context context) {
        if (instance == null) instance = new ShadowfaxFCM();
        return instance;
    }

    public ShadowfaxFCMNotificationModule createNotificationModule(FCMNotificationListenerConfig config, Integer priority) {
        ShadowfaxFCMNotificationModule module = new ShadowfaxFCMNotificationModule(config);
        modules.add(module);
        return module;
    }

    public boolean onMessageReceived(RemoteMessage message) {
        boolean handled = false;
        for (ShadowfaxFCMNotificationModule module : modules) {
            handled |= module.deliver(message);
        }
        return handled;
    }
}
