/*
 * Passes lifecycle events from a LifecycleOwner to the wrapped NativeAdService. It reacts only to
 * ON_DESTROY, calling the receiver's onDestroy. It returns without action for the onAny pass and
 * for every other event.
 */
package com.quatador.mobile.client.android.abu.bus.advertise;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class NativeAdService_LifecycleAdapter implements GeneratedAdapter {

    final NativeAdService mReceiver;

    NativeAdService_LifecycleAdapter(NativeAdService receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            // With a logger, the call runs only if the logger approves "onDestroy" under mask 1,
            // which keeps it from being invoked twice in one dispatch. Without a logger it always
            // runs.
            if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                mReceiver.onDestroy();
            }
            return;
        }
    }
}
