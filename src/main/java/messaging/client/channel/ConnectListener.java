/*
 * Handles the reply to a BayeuxClient's connect message and any failure to send it. If the client
 * is not running, both are only logged. Otherwise a successful reply calls onHandshakeSucceeded,
 * while an unsuccessful reply or a send failure calls onConnectFailed.
 */
package messaging.client.channel;

import messaging.CometError;
import messaging.client.BayeuxClient;
import messaging.client.ConnectionListener;
import messaging.message.BayeuxMessage;
import logging.Logger2;

public class ConnectListener extends ChannelListener {
    /**
     * The tag is the name of the ConnectionListener interface, not of this class.
     */
    private static final String LOG_TAG = ConnectionListener.class.getName();
    private final BayeuxClient client;

    public ConnectListener(BayeuxClient client) {
        this.client = client;
    }

    @Override
    public void onFailure(BayeuxMessage message, CometError failure) {
        if (!this.client.isRunning()) {
            Logger2.info(LOG_TAG, "comet client is INACTIVE, skip handling failure to send connect message");
        } else {
            this.client.onConnectFailed();
        }
    }

    @Override
    public void onMessage(BayeuxMessage message) {
        if (!this.client.isRunning()) {
            Logger2.info(LOG_TAG, "comet client is INACTIVE, skip handling connect response");
        } else if (message.isSuccessful()) {
            this.client.onHandshakeSucceeded();
        } else {
            this.client.onConnectFailed();
        }
    }
}
