/*
 * Handles the server's reply to a subscribe request for one channel, using the SubscriptionManager
 * for retries and client-id checks. A successful reply for a different or empty client id starts a
 * new subscribe with no delay. A successful reply for the current client records the success,
 * stores any auth token from ext, attaches CallbackListeners so later messages reach the message
 * callback, and then reports success. A failed reply leads to a re-handshake when advice asks for
 * it, a retry with delay 5000 for five listed error strings, and otherwise a failure report.
 */
package messaging.client.channel;

import android.text.TextUtils;

import messaging.CometError;
import messaging.CometManager;
import messaging.message.BayeuxMessage;
import messaging.store.TokenStore;
import messaging.subscription.SubscriptionManager;
import logging.Logger2;

import org.json.JSONObject;

public class SubscribeListener extends ChannelListener {
    private final ChannelManager clientManager;
    private final CometManager.MessageCallback messageCallback;
    private final SubscriptionManager retryScheduler;
    private final CometManager.SubscribeCallback subscribeCallback;
    private final String TAG = SubscribeListener.class.getName();
    private final TokenStore tokenStore;

    public SubscribeListener(String channelName, CometManager.SubscribeCallback callback, CometManager.MessageCallback messageCallback, ChannelManager clientManager, TokenStore tokenStore, SubscriptionManager retryScheduler) {
        // The name passed to super makes Channel deliver only replies whose subscription equals
        // this channel name.
        super(channelName);
        this.subscribeCallback = callback;
        this.messageCallback = messageCallback;
        this.clientManager = clientManager;
        this.tokenStore = tokenStore;
        this.retryScheduler = retryScheduler;
    }

    @Override
    public void onFailure(BayeuxMessage message, CometError failure) {
        // A send failure is only reported; no retry is scheduled on this path.
        CometManager.SubscribeCallback callback = this.subscribeCallback;
        if (callback != null) {
            callback.onFailure(failure);
        }
    }

    @Override
    public void onMessage(BayeuxMessage message) {
        // matchesSubscription returns false when the reply's client id is empty, so such a
        // successful reply also triggers a new subscribe.
        if (message.isSuccessful() && !matchesSubscription(message)) {
            // A response for another client session: subscribe again.
            this.retryScheduler.subscribe(message.getSubscription(), this.subscribeCallback, this.messageCallback, 0);
        } else if (message.isSuccessful()) {
            Logger2.debug(this.TAG, "successfully subscribed to channel: " + message.getSubscription());
            this.retryScheduler.onSubscribed();
            JSONObject ext = message.getExt();
            // optString gives "" for a missing key and a null ext gives null; isEmpty treats both
            // as empty, so only a non-empty token is saved.
            String authToken = ext != null ? ext.optString("Comet-auth-token") : null;
            if (!TextUtils.isEmpty(authToken)) {
                this.tokenStore.saveAuthToken(authToken);
            }
            String channelName = message.getSubscription();
            // Each successful reply adds another CallbackListener, so a repeated reply for the
            // same channel means each message is forwarded once per listener.
            Channel channel = this.clientManager.getOrCreateChannel(channelName);
            if (channel != null) {
                channel.addListener(new CallbackListener(this.messageCallback));
            }
            // A wildcard subscription also registers its parent channel.
            int wildcardIndex = channelName.lastIndexOf("/*");
            if (wildcardIndex > 0) {
                Channel parentChannel = this.clientManager.getOrCreateChannel(channelName.substring(0, wildcardIndex));
                if (parentChannel != null) {
                    // Only the parent is marked subscribed here; the subscribed channel's own flag
                    // is not set.
                    parentChannel.markSubscribed();
                    parentChannel.addListener(new CallbackListener(this.messageCallback));
                }
            }
            CometManager.SubscribeCallback callback = this.subscribeCallback;
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            Logger2.error(this.TAG, "failed to subscribe to channel: " + message.getChannel() + "; message.getSubscription() ==> see jsonObj: " + message.getJsonObject() + ", Error: " + message.getError());
            JSONObject advice = message.getAdvice();
            // With no advice, reconnect is "", so the handshake branch is skipped.
            String reconnect = advice != null ? advice.optString("reconnect") : "";
            if ("handshake".equals(reconnect)) {
                this.retryScheduler.rehandshake();
            } else if ("400::Comet session not found.".equals(message.getError()) || "403:denied_by_security_policy:subscribe_denied".equals(message.getError()) || "403::could not validate uid".equals(message.getError()) || "403:denied_by_security_policy:invalid_credential".equals(message.getError()) || "402::session_unknown".equals(message.getError())) {
                Logger2.warn(this.TAG, "schedule a re-subscribing to channel:" + message.getChannel() + ";, message.getSubscription(): " + message.getSubscription() + " because session is being established.");
                this.retryScheduler.subscribe(message.getSubscription(), this.subscribeCallback, this.messageCallback, 5000);
            } else {
                // The server's error string is wrapped in a CometError; if there is no callback,
                // the failure goes unreported.
                CometManager.SubscribeCallback callback = this.subscribeCallback;
                if (callback != null) {
                    callback.onFailure(new CometError(message.getError()));
                }
            }
        }
    }

    /**
     * Compares the reply's client id with the SubscriptionManager's current one; an empty id is
     * always treated as a mismatch.
     */
    synchronized boolean matchesSubscription(BayeuxMessage message) {
        String clientId = message.getClientId();
        if (clientId.isEmpty()) {
            return false;
        }
        return clientId.equals(this.retryScheduler.getClientId());
    }
}
