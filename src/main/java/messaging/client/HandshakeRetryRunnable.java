/*
 * Forces the client back to UNCONNECTED, then schedules a handshake 150 ms later. This is needed
 * because handshake() does nothing unless the state is UNCONNECTED.
 */
package messaging.client;

public class HandshakeRetryRunnable implements Runnable {
    private final BayeuxClient client;

    public HandshakeRetryRunnable(BayeuxClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        this.client.setState(BayeuxClient.ClientState.UNCONNECTED);
        this.client.scheduleHandshakeAfter(150);
    }
}
