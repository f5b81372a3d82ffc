/*
 * Forwards each message delivered on a channel to a CometManager.MessageCallback as the string
 * form of the message's JSON data, and ignores failures. Its implicit super() call leaves the
 * channel name null, so Channel hands it every message on its channel.
 */
package messaging.client.channel;

import messaging.CometError;
import messaging.CometManager;
import messaging.message.BayeuxMessage;

import org.json.JSONObject;

public class CallbackListener extends ChannelListener {
    private final CometManager.MessageCallback callback;

    public CallbackListener(CometManager.MessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(BayeuxMessage message, CometError failure) {
    }

    @Override
    public void onMessage(BayeuxMessage message) {
        // A message without data is dropped silently; the callback runs only for a non-null
        // payload.
        JSONObject data = message.getData();
        if (data != null) {
            this.callback.onMessage(data.toString());
        }
    }

    public CometManager.MessageCallback getCallback() {
        return this.callback;
    }
}
