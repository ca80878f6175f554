/*
 * Runs submitted tasks one at a time, in submission order, on a thread pool that is shared by
 * every instance. execute queues a wrapper, and scheduleNext hands the next wrapper to the pool
 * only when no task is active. Each wrapper clears the active slot when its task ends and
 * schedules the next, which keeps the chain going. cancelAll and awaitIdle cancel queued and
 * running tasks that implement Cancellable.
 */
package app.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SerialExecutor implements Executor {
    /**
     * Pool sizes follow the core count: with 4 cores the pool keeps 5 threads, grows to 9, and
     * queues up to 128 waiting tasks.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<>(128);

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SerialExcutor #" + threadNumber.getAndIncrement());
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    };

    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAX_POOL_SIZE, 1, TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY);

    /**
     * Pending wrappers in order; the active one is no longer in this deque.
     */
    final ArrayDeque<SerialRunnable> tasks = new ArrayDeque<>();
    /**
     * Set while a task is handed to the pool or running; scheduleNext treats non-null as busy.
     */
    SerialRunnable activeTask;

    public synchronized void cancelAll() {
        // cancel runnables that can be cancelled
        if (tasks != null && tasks.size() > 0) {
            for (SerialRunnable r : tasks) {
                if (r.runnable instanceof Cancellable) {
                    ((Cancellable)r.runnable).cancel();
                }
            }

            tasks.clear();

            // If the active wrapper is still waiting in the shared pool queue, removing it means
            // it never starts, so the slot can be cleared; a task already running is handled
            // below.
            if (activeTask != null && POOL_WORK_QUEUE.remove(activeTask)) {
                activeTask = null;
            }
        }

        if (activeTask != null) {
            if (activeTask.runnable instanceof Cancellable) {
                ((Cancellable)activeTask.runnable).cancel();
            }
        }
    }

    /**
     * Returns at once while a task is active, so at most one task of this executor is in the pool
     * at a time.
     */
    protected synchronized void scheduleNext() {
        if (activeTask != null) {
            return;
        }

        if ((activeTask = tasks.poll()) != null) {
            THREAD_POOL_EXECUTOR.execute(activeTask);
        }
    }

    public synchronized Runnable getActive() {
        if (activeTask == null) return null;

        return activeTask.runnable;
    }

    public synchronized List<Runnable> getPendingRunnables() {
        List<Runnable> runnables = new ArrayList<>();

        if (tasks != null && tasks.size() > 0) {
            for (Runnable r : tasks) {
                runnables.add(((SerialRunnable)r).runnable);
            }
        }

        return runnables;
    }

    public void awaitIdle() {
        // DANGER DANGER DANGER
        // we wait up to 4 seconds for active and pending tasks to
        // complete.  Under normal conditions this should be OK
        // but if the device is busy, might take longer and
        // you will need to check for activity.
        // Whatever is still there after that is cancelled.
        int maxIter = 20;
        // Twenty checks 200 ms apart give about 4 seconds before giving up and cancelling.
        while (maxIter-- > 0) {
            try {
                synchronized (this) {
                    if (activeTask == null && tasks.size() == 0) {
                        return;
                    }
                }

                Thread.sleep(200);
            }
            catch (Exception e) {
                // An interrupt during the sleep ends the wait without cancelling anything.
                return;
            }
        }

        try {
            cancelAll();
        }
        catch (Exception e) {
        }
    }

    @Override
    public synchronized void execute(final Runnable r) {
        SerialRunnable serialRunnable = new SerialRunnable();
        serialRunnable.runnable = r;

        tasks.offer(serialRunnable);

        // Only the first task submitted while idle starts the chain; later ones are picked up when
        // the running wrapper finishes.
        if (activeTask == null && tasks.size() == 1) {
            scheduleNext();
        }
    }

    class SerialRunnable implements Runnable {
        public Runnable runnable;

        @Override
        public void run() {
            try {
                runnable.run();
            } finally {
                // The slot must be cleared first, since scheduleNext does nothing while it is set.
                activeTask = null;

                synchronized (this) {
                    scheduleNext();
                }
            }
        }
    }
}
