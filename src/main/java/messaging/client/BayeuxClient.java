package messaging.client;

import app.transport.Transport;

import messaging.client.channel.ChannelManager;
import messaging.client.channel.ConnectListener;
import messaging.client.channel.HandshakeListener;

import network.TransportException;

import messaging.message.BayeuxMessage;
import messaging.message.MessageException;
import app.transport.Transport.MessageListener;

import messaging.util.AppState;
import logging.Logger2;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class BayeuxClient implements MessageListener {
    private static final String logTag = "dd.e";

    private final Transport transport;
    // Channels on which the handshake and connect listeners are registered.
    private final ChannelManager channels;
    // Listeners called for connection status. We don't want anyone calling "addListener" while we're
    // iterating over the list, so it's synchronized.
    private final List<ConnectionListener> listeners =
            Collections.synchronizedList(new ArrayList<ConnectionListener>());
    /**
     * Set by resume() and suspend(). Only isRunning() reads it, so suspending does not cancel
     * scheduled work.
     */
    private AtomicBoolean running;
    private BackoffTimer backoff;
    private ClientState state = ClientState.UNCONNECTED;
    private String clientId = null;
    private ConnectionAdvice advice;
    /**
     * Each scheduling call cancels and replaces its Timer, so at most one handshake and one retry
     * task are pending. Work already handed to the BackoffTimer is not cancelled.
     */
    private Timer handshakeTimer = new Timer();
    private Timer connectTimer = new Timer();

    public BayeuxClient(ChannelManager channels, Transport transport) {
        this.channels = channels;
        this.transport = transport;
        transport.setMessageListener(this);
        advice = new ConnectionAdvice();
        backoff = new BackoffTimer();
        running = new AtomicBoolean(AppState.isActive());
    }

    /**
     * Schedule calling connect() after the advised interval plus the current backoff.
     */
    private void scheduleConnect() {
        backoff.schedule(new ConnectRunnable(this), getInterval());
    }

    /**
     * Schedule a new handshake after the advised interval plus the current backoff.
     */
    private void scheduleHandshake() {
        backoff.schedule(new HandshakeRetryRunnable(this), getInterval());
    }

    private void retryConnect(boolean increaseBackoff) {
        // Growing before scheduling means the first retry after a connect failure already waits
        // 10000 ms.
        if (increaseBackoff) {
            backoff.increaseBackoff();
        }
        this.scheduleConnect();
    }

    /**
     * If not already connecting/connected, send a new handshake to the server. If the handshake
     * message cannot be created, another handshake is scheduled.
     */
    private void handshake() {
        if (state != ClientState.UNCONNECTED) {
            Logger2.warn(logTag, "current state: " + state + " is not UNCONNECTED. Just skip handshake");
            return;
        }
        // CONNECTING is set before sending, so another handshake firing meanwhile is skipped.
        // Clearing the id keeps connect() silent until a response supplies one. Resetting the
        // advice puts reconnect back to retry.
        this.setState(ClientState.CONNECTING);
        this.setClientId(null);
        this.advice.reset();
        transport.setClientId(null);

        // Register the handshake event listener.
        channels.getOrCreateChannel("/meta/handshake").addListener(new HandshakeListener(this));

        // Send handshake
        try {
            BayeuxMessage bayeuxMessage = BayeuxMessage.create(
                    "/meta/handshake", null);
            transport.send(bayeuxMessage);
        } catch (MessageException e) {
            Logger2.error(logTag, "Create handshake message failed: " + e.getMessage());
            // The retry is scheduled before the backoff grows, so it waits the old backoff: the
            // first failure retries after interval + 0, the next after interval + 10000. State
            // stays CONNECTING until HandshakeRetryRunnable resets it.
            this.scheduleHandshake();
            backoff.increaseBackoff();
        }
    }

    private int getInterval() {
        // The interval advice must be a decimal integer string. Negative values count as zero: -5
        // gives 0, 2000 gives 2000.
        int interval = Integer.parseInt(this.advice.getAdvice("interval"));
        return interval <= 0 ? 0 : interval;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    private void notifyClientIdUpdated() {
        List<ConnectionListener> listenersCopy;
        synchronized (listeners) {
            listenersCopy = new ArrayList<>(listeners);
        }
        for (ConnectionListener listener : listenersCopy) {
            listener.onClientIdUpdated(this.clientId);
        }
    }

    public void setState(ClientState state) {
        this.state = state;
    }

    @Override
    public void onMessageFailure(BayeuxMessage message, TransportException failure) {
        // A timeout switches the next reconnect decision to a fresh handshake. This holds until a
        // server message overrides it or handshake() resets the advice.
        if (failure.getCause() instanceof SocketTimeoutException) {
            advice.setAdvice("reconnect", "handshake");
        }
    }

    @Override
    public void onMessage(BayeuxMessage message) {
        advice.updateFromMessage(message);
    }

    /**
     * Resume the client: handshake if unconnected, otherwise connect.
     */
    public void resume() {
        running.set(true);
        // Listeners run under the list lock, so a listener calling addListener from another thread
        // waits until this loop ends.
        synchronized (listeners) {
            for (ConnectionListener listener : listeners) {
                listener.onResume();
            }
        }
        // A zero-delay handshake also cancels one still pending. Otherwise connect() runs on the
        // caller's thread.
        if (this.state == ClientState.UNCONNECTED) {
            this.scheduleHandshakeAfter(0);
        } else {
            this.connect();
        }
    }

    public void addListener(ConnectionListener listener) {
        synchronized (listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Send a connect request if connecting or connected and a client id is known; otherwise skip.
     */
    public void connect() {
        // If we don't have a clientID, we MUST handshake first.
        boolean unhandshaken = (this.clientId == null || this.clientId.isEmpty());
        if ((this.state != ClientState.CONNECTING && this.state != ClientState.CONNECTED) || unhandshaken) {
            Logger2.warn(logTag, "!! mChannelManager current state: " + this.state + " is neither CONNECTED nor CONNECTING. Just skip connect; mClientId:" + this.clientId + "; mChannelManager: " + this.channels);
            return;
        }

        // Register the connect event listener.
        channels.getOrCreateChannel("/meta/connect").addListener(new ConnectListener(this));

        // Send connect
        try {
            BayeuxMessage bayeuxMessage = BayeuxMessage.create(
                    "/meta/connect", clientId);
            transport.send(bayeuxMessage);
        } catch (MessageException e) {
            Logger2.error(logTag, "Create connect message failed: " + e.getMessage());
            // The retry reads the backoff only when its 10 ms timer fires, so it sees the next
            // line's increase unless that timer fires first.
            this.scheduleRetry(false);
            backoff.increaseBackoff();
        }
    }

    /**
     * Put the client into suspended state. You can call resume() later to get it back.
     */
    public void suspend() {
        running.set(false);
        synchronized (listeners) {
            for (ConnectionListener listener : listeners) {
                listener.onSuspend();
            }
        }
    }

    /**
     * Cancel any pending connect retry and schedule a new one.
     */
    synchronized void scheduleRetry(final boolean increaseBackoff) {
        connectTimer.cancel();
        connectTimer = new Timer();
        // Total wait before connecting is 10 ms plus interval plus backoff; interval 0 and backoff
        // 20000 gives about 20010 ms.
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                retryConnect(increaseBackoff);
            }
        }, 10);
    }

    /**
     * Cancel any pending handshake and schedule a new one after [delay] ms.
     */
    synchronized void scheduleHandshakeTask(int delay) {
        handshakeTimer.cancel();
        handshakeTimer = new Timer();
        handshakeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handshake();
            }
        }, delay);
    }

    /**
     * Disconnect from bayeux. Note that the state will be switched to unconnected immediately,
     * rather than when the server responds.
     */
    public void disconnect() {
        // Listeners hear onDisconnect first, whatever the state. Pending timers are not cancelled:
        // a queued connect is skipped by connect()'s checks, but a queued handshake still runs
        // because the state ends UNCONNECTED.
        List<ConnectionListener> listenersCopy;
        synchronized (listeners) {
            listenersCopy = new ArrayList<>(listeners);
        }
        for (ConnectionListener listener : listenersCopy) {
            listener.onDisconnect();
        }
        // Only a connecting or connected client sends the disconnect and drops its id.
        if (state == ClientState.CONNECTED || state == ClientState.CONNECTING) {
            try {
                BayeuxMessage bayeuxMessage = BayeuxMessage.create(
                        "/meta/disconnect", clientId);
                transport.sendFinal(bayeuxMessage);
            } catch (MessageException e) {
                Logger2.error(logTag, "Create disconnect message failed: " + e.getMessage());
            }
            this.setClientId(null);
        }
        // Got to force set the state to UNCONNECTED, otherwise, the next handshake() won't take effect
        this.setState(ClientState.UNCONNECTED);
    }

    /**
     * Reset the backoff and schedule a new handshake.
     */
    public void restartHandshake() {
        // Backoff is reset first, so the handshake waits only the advised interval;
        // HandshakeRetryRunnable sets UNCONNECTED before it runs.
        backoff.resetBackoff();
        this.scheduleHandshake();
    }

    public String getClientId() {
        return clientId;
    }

    public ClientState getState() {
        return state;
    }

    /**
     * Mark the client connected and act on the "reconnect" advice from the server.
     */
    public void onHandshakeSucceeded() {
        backoff.resetBackoff();
        this.setState(ClientState.CONNECTED);
        // The reconnect key is set in the constructor and never removed, and the map rejects
        // nulls, so the switch never sees null.
        switch (advice.getAdvice("reconnect")) {
            case "retry":
                scheduleRetry(false);
                break;
            case "handshake":
                scheduleHandshake();
                break;
            case "none":
                disconnect();
                break;
            // Unknown advice schedules nothing; the client stays idle until resume() or
            // restartHandshake().
            default:
                Logger2.error(logTag, "Invalid reconnect advice: " + advice.getAdvice("reconnect"));
                break;
        }
    }

    /**
     * Act on the "reconnect" advice; on "retry", take the client id from the message and connect.
     */
    public void onHandshakeResponse(BayeuxMessage message) {
        backoff.resetBackoff();
        switch (advice.getAdvice("reconnect")) {
            case "retry":
                // Only retry adopts the server's client id. On handshake the id stays null, so
                // connect() keeps skipping. State stays CONNECTING here, which connect() accepts.
                setClientId(message.getClientId());
                notifyClientIdUpdated();
                scheduleRetry(false);
                break;
            case "handshake":
                scheduleHandshake();
                break;
            case "none":
                disconnect();
                break;
            default:
                Logger2.error(logTag, "Invalid reconnect advice: " + advice.getAdvice("reconnect"));
                break;
        }
    }

    /**
     * Failed to handshake. Schedules another handshake unless the advice is "none".
     */
    public void onHandshakeFailed() {
        if ("none".equals(advice.getAdvice("reconnect"))) {
            disconnect();
        } else {
            // Same order as handshake(): scheduled with the old backoff, then grown.
            setState(ClientState.UNCONNECTED);
            this.scheduleHandshake();
            backoff.increaseBackoff();
        }
    }

    /**
     * A connect request failed; act on the "reconnect" advice from the server.
     */
    public void onConnectFailed() {
        switch (advice.getAdvice("reconnect")) {
            case "retry":
                scheduleRetry(true);
                break;
            case "handshake":
                // Backoff is reset so earlier connect failures do not delay the new handshake.
                backoff.resetBackoff();
                scheduleHandshake();
                break;
            case "none":
                disconnect();
                break;
            default:
                Logger2.error(logTag, "Invalid reconnect advice: " + advice.getAdvice("reconnect"));
                break;
        }
    }

    public void scheduleHandshakeAfter(int delay) {
        scheduleHandshakeTask(delay);
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * UNCONNECTED to CONNECTING in handshake(), CONNECTED in onHandshakeSucceeded(); disconnect()
     * and HandshakeRetryRunnable force UNCONNECTED.
     */
    public enum ClientState {
        UNCONNECTED, CONNECTING, CONNECTED
    }
}
