/*
 * Contract for delayed channel subscription, re-handshaking and reading the client id.
 */
package messaging.subscription;

import messaging.CometManager;

public interface SubscriptionManager {
    void subscribe(String channelName, CometManager.SubscribeCallback callback, CometManager.MessageCallback messageCallback, int delay);

    void onSubscribed();

    void rehandshake();

    String getClientId();
}
