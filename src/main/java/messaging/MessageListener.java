package messaging;

import messaging.message.BayeuxMessage;

/**
 * Receives each Bayeux reply, or the failure of the request it answers.
 */
public interface MessageListener {
    void onMessage(BayeuxMessage message);

    void onFailure(BayeuxMessage message, CometError failure);
}
