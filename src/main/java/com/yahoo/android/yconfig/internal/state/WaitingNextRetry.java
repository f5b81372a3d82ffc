/*
 * Schedules another attempt after a failed fetch, advancing a RetryPolicy by one action per
 * failure. A run's first failure starts at the first Action and resets count. ABANDON sends the
 * params to Done. Otherwise ConfigMeta is given a task that moves back to Fetching after the
 * policy delay, and the request id gets a retry suffix.
 */
package com.yahoo.android.yconfig.internal.state;

import com.yahoo.android.yconfig.internal.ConfigMeta;
import com.yahoo.android.yconfig.internal.FetchParams;
import com.yahoo.android.yconfig.internal.RetryPolicy;

import java.util.TimerTask;

import statemachine.State;
import statemachine.StateContext;

import app.config.yconfig.ConfigRequest;

public class WaitingNextRetry implements State {
    /**
     * Kept on the state instance across calls and reset only when a run's first failure arrives.
     */
    int count = 1;

    @Override
    public Object handle(final Object input, final StateContext context) {
        if (!(input instanceof FetchParams)) {
            return null;
        }

        FetchParams param = FetchParams.class.cast(input);
        RetryPolicy observer = param.observer;
        if (observer == null) {
            observer = new RetryPolicy(RetryPolicy.Action.values()[0]);
            param.observer = observer;

            count = 1;
        } else {
            param.observer = new RetryPolicy(observer.getAction().next());
        }

        observer = param.observer;
        if (observer.getAction() == RetryPolicy.Action.ABANDON) {
            context.transitionTo(Done.class, param);
            return null;
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                context.transitionTo(Fetching.class, input);
            }
        };

        final ConfigRequest transport = param.transport;

        ConfigMeta meta = context.getServices().get(ConfigMeta.class);
        // The delay is in seconds; multiplying by 1000L makes the product a long.
        meta.scheduleRetry(task, param.observer.getDelay() * 1000L);

        String requestId = transport.getRequestId();
        // E.g. "" becomes "_retry_1"; on the next failure the last character is replaced, giving
        // "_retry_2".
        if (requestId.contains("retry")) {
            requestId = requestId.substring(0, requestId.length() - 1) + count++;
            transport.setRequestId(requestId);
        } else {
            transport.setRequestId(requestId + "_retry_" + count++);
        }

        return null;
    }

    @Override
    public String toString() {
        return "WAITING_NEXT_RETRY";
    }
}
