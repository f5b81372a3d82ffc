/*
 * Creates threads named with a prefix and an increasing index, such as prefix-0 and prefix-1. Each
 * thread gets a handler that logs an uncaught exception and then posts it, wrapped, through
 * MainThreadRunner to be rethrown there.
 */
package app.util2;

import app.logging.AppLogger;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    private String namePrefix;
    private int threadCount = 0;

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(final Runnable r) {
        final int index;
        // The lock makes the read-and-increment atomic when threads are created concurrently, so
        // no two threads share an index.
        synchronized (this) {
            index = threadCount++;
        }
        Thread t = new Thread(r, namePrefix + "-" + index);
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, final Throwable e) {
                AppLogger.error("NamedThreadFactory",
                        "Uncaught exception on background thread: " + t.getName());
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        throw new RuntimeException(e);
                    }
                });
            }
        });
        return t;
    }
}
