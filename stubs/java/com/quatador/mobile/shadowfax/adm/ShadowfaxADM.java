// Stand-in for the push messaging SDK's Amazon device messaging part (not served): intents handed
// to onMessage go to the registered filters.
package com.quatador.mobile.shadowfax.adm;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShadowfaxADM {
    private static ShadowfaxADM instance;
    private final List<ADMNotificationListenerConfig> configs = new CopyOnWriteArrayList<>();

    public static synchronized ShadowfaxADM getInstance(Context context) {
        if (instance == null) instance = new ShadowfaxADM();
        return instance;
    }

    public void createNotificationModule(ADMNotificationListenerConfig config, Integer priority) {
        configs.add(config);
    }

    public boolean onMessage(Intent intent) {
        boolean handled = false;
        for (ADMNotificationListenerConfig config : configs) {
            for (ShadowfaxADMNotificationFilter filter : config.filters) {
                handled |= filter.deliver(intent);
            }
        }
        return handled;
    }
}
