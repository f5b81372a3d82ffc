// Stand-in for the SDK's task queue (not served): one named worker thread, tasks in order.
package com.yahoo.actorkit;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActorQueue implements Executor {
    private final ExecutorService executor;

    public ActorQueue(final String name, int priority) {
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
