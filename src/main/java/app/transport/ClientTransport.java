/*
 * Base for transports that carry Bayeux messages to a server at baseUrl. Subclasses implement
 * enqueueBatch and send, then report each outcome by calling notifyResponse or notifyFailure.
 * Those hand the message list to every registered listener in registration order.
 */
package app.transport;

import network.TransportException;
import messaging.message.BayeuxMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ClientTransport {
    /**
     * Guarded by its own monitor. The notify methods copy it first, so listeners run without the
     * lock held and may add listeners during a callback.
     */
    private final List<TransportListener> listeners = Collections.synchronizedList(new ArrayList<TransportListener>());

    protected final String baseUrl;

    public ClientTransport(String baseUrl) {
        this.baseUrl = baseUrl;
    }


    public interface TransportListener {
        void onMessages(List<BayeuxMessage> messages);

        void onFailure(List<BayeuxMessage> messages, TransportException transportException);
    }

    public abstract void enqueueBatch(List<BayeuxMessage> batchMessagesTowardsServer);

    public abstract void send(BayeuxMessage message);

    public void addListener(TransportListener listener)
    {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    public void notifyFailure(TransportException transportException, List<BayeuxMessage> messages) {
        List<TransportListener> ls;
        synchronized (this.listeners) {
            ls = new ArrayList<TransportListener>(this.listeners);
        }
        for (TransportListener l : ls) {
            l.onFailure(messages, transportException);
        }
    }

    /**
     * Also synchronized on the transport itself, so two response deliveries never overlap;
     * notifyFailure has no such lock.
     */
    public synchronized void notifyResponse(List<BayeuxMessage> messages) {
        List<TransportListener> ls;
        synchronized (this.listeners) {
            ls = new ArrayList<TransportListener>(this.listeners);
        }
        for (TransportListener l : ls) {
            l.onMessages(messages);
        }
    }

}
