/*
 * Process-wide ScheduledExecutorService that delegates every call to one
 * ScheduledThreadPoolExecutor, wrapping each submitted Runnable in SafeRunnable and each Callable
 * in SafeCallable. The wrappers catch exceptions thrown by tasks and post them through
 * MainThreadRunner to be rethrown there, rather than leaving them inside the Future. SafeRunnable
 * also records the run times of tasks that finish normally in timingCache when one is set.
 * Lifecycle calls such as shutdown and awaitTermination pass straight to the pool, which every
 * caller of getInstance shares.
 */
package app.util2;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SharedExecutor implements ScheduledExecutorService {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * One more thread than the processor count, so a four-core device gets five core threads, all
     * created by NamedThreadFactory.
     */
    private static final int POOL_SIZE = CPU_COUNT + 1;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private volatile static SharedExecutor instance = null;

    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(POOL_SIZE,
            new NamedThreadFactory("ThreadPoolExecutorSingleton-ThreadPool"));

    /**
     * Read by SafeRunnable on every run; while it is null, no timing is recorded.
     */
    private TimingCache timingCache;

    public static SharedExecutor getExecutor() {
        return getInstance();
    }

    public static SharedExecutor getInstance() {

        // The unsynchronized first check skips the lock once the instance exists; the second check
        // inside the lock stops two racing threads from each creating an executor.
        if (instance == null) {
            synchronized (SharedExecutor.class) {
                if (instance == null) {
                    instance = new SharedExecutor();
                }
            }
        }

        return instance;
    }

    // Throws any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable throwable) throws E {
        // The cast is unchecked and erased, so a caller that picks E as RuntimeException can
        // rethrow a checked exception without declaring it.
        throw (E) throwable;
    }

    private <T> List<Callable<T>> wrapCallables(Collection<? extends Callable<T>> tasks) {
        // A null collection yields an empty list; a null element throws before any task reaches
        // the pool.
        List<Callable<T>> list = tasks != null ? new ArrayList<Callable<T>>(tasks.size()) : new ArrayList<Callable<T>>(0);
        if (tasks != null) {
            for (Callable<T> o : tasks) {
                if (o == null) {
                    throw new NullPointerException("Callable null");
                }

                list.add(new SafeCallable<T>(o));
            }
        }
        return list;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return this.executor.awaitTermination(timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        if (command == null) {
            throw new NullPointerException("Runnable null");
        }
        this.executor.execute(new SafeRunnable(command));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return this.executor.invokeAll(this.wrapCallables(tasks));
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        // SafeCallable returns null on failure, so a failing task counts as a completed one here
        // and may yield null.
        return this.executor.invokeAny(this.wrapCallables(tasks));
    }

    @Override
    public boolean isShutdown() {
        return this.executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return this.executor.isTerminated();
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        if (command == null) {
            throw new NullPointerException("Runnable null");
        }
        return this.executor.schedule(new SafeRunnable(command), delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        if (command == null) {
            throw new NullPointerException("Runnable null");
        } else {
            return this.executor.scheduleAtFixedRate(new SafeRunnable(command), initialDelay, period, unit);
        }
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        if (command == null) {
            throw new NullPointerException("Runnable null");
        } else {
            return this.executor.scheduleWithFixedDelay(new SafeRunnable(command), initialDelay, delay, unit);
        }
    }

    @Override
    public void shutdown() {
        this.executor.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return this.executor.shutdownNow();
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        if (task == null) {
            throw new NullPointerException("Callable null");
        }

        return this.executor.submit(new SafeCallable<T>(task));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        // Unlike wrapCallables, a null collection throws NullPointerException here from
        // tasks.size().
        List<Callable<T>> list = new ArrayList<>(tasks.size());
        for (Callable<T> o : tasks) {
            if (o == null) {
                throw new NullPointerException("Callable null");
            } else {
                list.add(new SafeCallable<T>(o));
            }
        }
        return this.executor.invokeAll(list, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return this.executor.invokeAny(this.wrapCallables(tasks), timeout, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> o, long delay, TimeUnit unit) {
        if (o == null) {
            throw new NullPointerException("Callable null");
        } else {
            return this.executor.schedule(new SafeCallable<>(o), delay, unit);
        }
    }

    @Override
    public <T> Future<T> submit(final Runnable task, final T result) {
        if (task == null) {
            throw new NullPointerException("Runnable null");
        } else {
            return this.executor.submit(new SafeRunnable(task), result);
        }
    }

    @Override
    public Future<?> submit(Runnable task) {
        if (task == null) {
            throw new NullPointerException("Runnable null");
        } else {
            return this.executor.submit(new SafeRunnable(task));
        }
    }

    /**
     * Runs the delegate and times it on the elapsed-realtime clock. Any Exception is rethrown
     * unchanged through MainThreadRunner; Errors are not caught here.
     */
    private class SafeRunnable implements Runnable {
        Runnable delegate;

        public SafeRunnable(Runnable r) {
            this.delegate = r;
        }

        @Override
        public void run() {
            try {
                long startTime = SystemClock.elapsedRealtime();
                delegate.run();
                // Copied to a local so the null check and the record call see the same reference
                // even if the field changes between them.
                TimingCache t = timingCache;
                // Keyed by the delegate, not the wrapper, so TimingCache groups times by the
                // task's own class.
                if (t != null) t.record(delegate, SystemClock.elapsedRealtime() - startTime);
            } catch (final Exception exception) {
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rethrow the original exception, unwrapped, on the posted thread.
                        SharedExecutor.<RuntimeException>sneakyThrow(exception);
                    }
                });
            }
        }
    }

    /**
     * On an exception, posts a wrapped RuntimeException through MainThreadRunner and returns null.
     * The Future therefore completes normally with a null value instead of an ExecutionException.
     */
    private class SafeCallable<T> implements Callable<T> {
        private Callable<T> delegate;

        public SafeCallable(Callable<T> c) {
            this.delegate = c;
        }

        @Override
        public T call() {
            try {
                return this.delegate.call();
            } catch (final Exception exception) {
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        // Wrapping lets a checked exception leave run; SafeRunnable instead
                        // rethrows the original through sneakyThrow.
                        throw new RuntimeException(exception);
                    }
                });
            }
            return null;
        }
    }

}
