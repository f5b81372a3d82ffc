package app.transport;

import messaging.CometError;
import messaging.message.BayeuxMessage;
import network.TransportException;

import java.util.Collections;
import java.util.List;

/**
 * Joins a Bayeux client to a ClientTransport: handshake and connect go out at once, every other
 * message in the next batch. Each reply reaches the client's listener first (so advice is taken
 * before a channel listener acts on it), then the channels.
 */
public class Transport implements ClientTransport.TransportListener {
    public interface MessageListener {
        void onMessage(BayeuxMessage message);

        void onMessageFailure(BayeuxMessage message, TransportException failure);
    }

    private final ClientTransport transport;
    private final messaging.MessageListener channels;
    private volatile MessageListener listener;
    private volatile String clientId;

    public Transport(ClientTransport transport, messaging.MessageListener channels) {
        this.transport = transport;
        this.channels = channels;
        transport.addListener(this);
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void send(BayeuxMessage message) {
        String channel = message.getChannel();
        if ("/meta/handshake".equals(channel) || "/meta/connect".equals(channel)) {
            transport.send(message);
        } else {
            transport.enqueueBatch(Collections.singletonList(message));
        }
    }

    /**
     * The last message of a session (disconnect): queued like any other, no reply is awaited.
     */
    public void sendFinal(BayeuxMessage message) {
        transport.enqueueBatch(Collections.singletonList(message));
    }

    @Override
    public void onMessages(List<BayeuxMessage> messages) {
        for (BayeuxMessage message : messages) {
            MessageListener l = listener;
            if (l != null) {
                l.onMessage(message);
            }
            channels.onMessage(message);
        }
    }

    @Override
    public void onFailure(List<BayeuxMessage> messages, TransportException transportException) {
        for (BayeuxMessage message : messages) {
            MessageListener l = listener;
            if (l != null) {
                l.onMessageFailure(message, transportException);
            }
            channels.onFailure(message, new CometError(transportException.getMessage()));
        }
    }
}
