/*
 * Holds one named channel's listeners and passes each message or failure to the listeners that
 * match it. A listener with a null channel name matches every message; a named one matches only
 * messages whose subscription equals that name. On the five meta channel names, matched listeners
 * are removed while they are collected, so each one fires at most once.
 */
package messaging.client.channel;

import messaging.CometError;
import messaging.message.BayeuxMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Channel {
    /**
     * Every iteration below locks this list explicitly, because a synchronized list does not guard
     * its iterator.
     */
    private final List<ChannelListener> listeners = Collections.synchronizedList(new ArrayList());
    private final String name;
    /**
     * Set only by markSubscribed and never cleared in this class.
     */
    private boolean subscribed;

    public Channel(String name) {
        this.name = name;
    }

    public static boolean isMetaChannelName(String channelName) {
        // An exact match against five fixed names; any other "/meta/..." name counts as an
        // ordinary channel.
        return channelName.equals("/meta/handshake") || channelName.equals("/meta/connect") || channelName.equals("/meta/disconnect") || channelName.equals("/meta/subscribe") || channelName.equals("/meta/unsubscribe");
    }

    // Listeners on meta channels are one-shot and are removed once notified.
    private synchronized void notifyListeners(BayeuxMessage message, CometError failure) {
        // Matches are copied out under the lock and notified after it is released, so a callback
        // that calls addListener does not change the list mid-iteration and cause
        // ConcurrentModificationException.
        ArrayList matched = new ArrayList();
        synchronized (this.listeners) {
            Iterator<ChannelListener> iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ChannelListener listener = iterator.next();
                // A null subscription on the message never equals a listener's name, so only
                // unnamed listeners receive it.
                if (listener.getChannel() == null || listener.getChannel().equals(message.getSubscription())) {
                    matched.add(listener);
                    if (isMeta()) {
                        iterator.remove();
                    }
                }
            }
        }
        Iterator matchedIterator = matched.iterator();
        while (matchedIterator.hasNext()) {
            ChannelListener channelListener = (ChannelListener) matchedIterator.next();
            // A null failure marks a successful delivery; otherwise every matched listener gets
            // onFailure with the same error.
            if (failure == null) {
                channelListener.onMessage(message);
            } else {
                channelListener.onFailure(message, failure);
            }
        }
    }

    public void addListener(ChannelListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    void clearListeners() {
        synchronized (this.listeners) {
            this.listeners.clear();
        }
    }

    void deliverFailure(BayeuxMessage message, CometError failure) {
        notifyListeners(message, failure);
    }

    void deliverSuccess(BayeuxMessage message) {
        notifyListeners(message, null);
    }

    public List<ChannelListener> getListeners() {
        // Returns the live synchronized list, not a copy; a caller iterating it has to lock it the
        // same way.
        return this.listeners;
    }

    public String getName() {
        return this.name;
    }

    public boolean isMeta() {
        return isMetaChannelName(this.name);
    }

    public boolean isSubscribed() {
        return this.subscribed;
    }

    public void markSubscribed() {
        this.subscribed = true;
    }
}
