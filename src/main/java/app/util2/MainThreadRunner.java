package app.util2;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public final class MainThreadRunner {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThreadRunner() {}

    /** Queues the task on the main thread, even when called from it. */
    public static void post(Runnable task) {
        handler.post(task);
    }

    /** Runs the task at once on the main thread, else queues it there. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    public static void run(Runnable task) {
        runOnMainThread(task);
    }
}
