/*
 * Callback types for Comet subscriptions, one for each message and one for the subscribe outcome,
 * plus a static getter for the application context.
 */
package messaging;

import android.content.Context;

import context.ApplicationContextRegistry;

public class CometManager {
    public interface MessageCallback {
        void onMessage(String data);
    }

    public interface SubscribeCallback {
        void onSuccess();

        void onFailure(CometError error);
    }

    public static Context getContext() {
        return ApplicationContextRegistry.INSTANCE.getApplicationContext();
    }
}
