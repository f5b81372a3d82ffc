/*
 * Wraps BayeuxClient.connect as a Runnable so that BackoffTimer can run a connect attempt after a
 * delay.
 */
package messaging.client;

public class ConnectRunnable implements Runnable {
    private final BayeuxClient client;

    public ConnectRunnable(BayeuxClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        this.client.connect();
    }
}
