package com.yahoo.android.yconfig.internal;

/**
 * Step of the retry sequence after a failed fetch: each step waits longer, and ABANDON ends it.
 */
public class RetryPolicy {
    public enum Action {
        RETRY_SOON(5),
        RETRY_LATER(30),
        RETRY_LAST(120),
        ABANDON(0);

        private final int delaySeconds;

        Action(int delaySeconds) {
            this.delaySeconds = delaySeconds;
        }

        public Action next() {
            return this == ABANDON ? ABANDON : values()[ordinal() + 1];
        }
    }

    private final Action action;

    public RetryPolicy(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    /** Seconds to wait before the next attempt. */
    public int getDelay() {
        return action.delaySeconds;
    }
}
