/*
 * Each message is parsed once, and the same JSONObject is shared by every posted task. A payload
 * that fails to parse is only logged, and no listener is called.
 */
package push;

import android.os.Handler;

import core.Logger;
import core.NotificationType;
import nagging.Nagger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses an incoming push payload and hands its "data" object to every
 * registered {@link MessageListener} on the main thread.
 */
public class PushReceiver implements Nagger.MessageCallback {
    private static final String TAG = "hd.a";
    private final PushManager pushManager;

    public PushReceiver(PushManager pushManager) {
        this.pushManager = pushManager;
    }

    @Override
    public void onMessageReceived(final String data) {
        try {
            final JSONObject json = new JSONObject(data);
            // The list's lock covers only the posting; the listener calls run later on the main
            // looper, outside the lock.
            synchronized (pushManager.getListeners()) {
                for (final MessageListener listener : pushManager.getListeners()) {
                    new Handler(pushManager.context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // optJSONObject returns null when "data" is missing or is not an
                            // object, so listeners must accept a null obj.
                            listener.onMessage(pushManager.getUser().getId(), NotificationType.PUSH, json.optJSONObject("data"));
                        }
                    });
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Invalid JSON: " + data);
        }
    }
}
