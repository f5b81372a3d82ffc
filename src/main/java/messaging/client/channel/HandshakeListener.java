/*
 * Handles the reply to a BayeuxClient's handshake message and any failure to send it. If the
 * client is not running, the event is logged and the client's state is set to UNCONNECTED.
 * Otherwise a successful reply is passed whole to onHandshakeResponse, and an unsuccessful reply
 * or a send failure calls onHandshakeFailed.
 */
package messaging.client.channel;

import messaging.CometError;
import messaging.client.BayeuxClient;
import messaging.message.BayeuxMessage;
import logging.Logger2;

public class HandshakeListener extends ChannelListener {
    private static final String LOG_TAG = "bd.f";
    private final BayeuxClient client;

    public HandshakeListener(BayeuxClient client) {
        this.client = client;
    }

    @Override
    public void onFailure(BayeuxMessage message, CometError failure) {
        if (!this.client.isRunning()) {
            Logger2.info(LOG_TAG, "comet client is INACTIVE, skip handling failure to send handshake message");
            // Unlike the connect handling, an inactive client is also moved to UNCONNECTED here,
            // not just logged.
            this.client.setState(BayeuxClient.ClientState.UNCONNECTED);
            return;
        }
        this.client.onHandshakeFailed();
    }

    @Override
    public void onMessage(BayeuxMessage message) {
        if (!this.client.isRunning()) {
            Logger2.info(LOG_TAG, "comet client is INACTIVE, skip handling handshake response");
            this.client.setState(BayeuxClient.ClientState.UNCONNECTED);
        } else if (message.isSuccessful()) {
            this.client.onHandshakeResponse(message);
        } else {
            this.client.onHandshakeFailed();
        }
    }
}
