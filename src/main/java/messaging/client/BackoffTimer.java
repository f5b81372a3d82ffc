/*
 * Runs tasks on one Timer after the requested delay plus an extra backoff. The backoff grows
 * 10000, 20000, 40000 ms and so on, is capped at 300000 ms, and resetBackoff returns it to 0.
 */
package messaging.client;

import java.util.Timer;
import java.util.TimerTask;

public class BackoffTimer {
    private int backoffMs = 0;
    private Timer timer = new Timer();

    /**
     * The backoff is added when the task is queued, so later increases or resets do not change
     * tasks that are already scheduled.
     */
    public void schedule(final Runnable runnable, int delay) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        }, delay + backoffMs);
    }

    /**
     * Example: from 160000, doubling gives 320000, which is over 300000, so the value clamps to
     * 300000 and stays there on further calls.
     */
    public void increaseBackoff() {
        if (backoffMs == 0) {
            backoffMs = 10000;
        } else if (backoffMs * 2 > 300000) {
            backoffMs = 300000;
        } else {
            backoffMs = backoffMs * 2;
        }
    }

    public void resetBackoff() {
        backoffMs = 0;
    }
}
