/*
 * Owns three process-wide thread pools (general, CBL and image loading) plus a serial executor
 * that feeds tasks one at a time into the general pool. Pools are built in the static initializer
 * and rebuilt by initializeExecutors once shut down, reusing the same static queues and thread
 * factories. When the general or CBL pool rejects a task, its handler clears all queues, shuts
 * every pool down, rebuilds them and restarts the active event; the image pool only empties its
 * own queue.
 */
package com.prirero.android.concurrent;

import com.couchbase.lite.util.Log;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.SyncFragment;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {
    protected final static String TAG = ThreadManager.class.getSimpleName();
    /**
     * Seconds an idle thread above the core count survives, and also the per-pool wait in
     * shutDownExecutors.
     */
    private final static int KEEP_ALIVE = 1;
    private static ThreadPoolExecutor THREAD_POOL_EXECUTOR;
    private static ThreadPoolExecutor CBL_THREAD_POOL_EXECUTOR;
    private static ThreadPoolExecutor THREAD_POOL_EXECUTOR_IMAGELOADER;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 2 processors the core size is max(2,3)=3 and the maximum max(4,5)=5; with 8 processors
     * they are 8 and 16. Extra threads are added only once a bounded queue is full.
     */
    private static final int CORE_POOL_SIZE = Math.max(CPU_COUNT, 3);
    private static final int MAXIMUM_POOL_SIZE = Math.max(CPU_COUNT * 2, 5);

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        // Called when the pool adds a thread, so THREAD_POOL_EXECUTOR is already assigned; the
        // factory is reused across rebuilds, so thread numbers keep rising instead of restarting
        // at 1.
        public Thread newThread(Runnable r) {
            Log.d(TAG, "Threads: actives: " + THREAD_POOL_EXECUTOR.getActiveCount() +
                    ", pool size: " + THREAD_POOL_EXECUTOR.getPoolSize());
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    /**
     * Holds at most 256 waiting tasks; this same queue object is handed to every rebuilt general
     * pool.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(256);

    private static final ThreadFactory sCblThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Log.d(TAG, "Threads for CBL: actives: " + CBL_THREAD_POOL_EXECUTOR.getActiveCount() +
                    ", pool size: " + CBL_THREAD_POOL_EXECUTOR.getPoolSize());
            return new Thread(r, "CBL Thread #" + mCount.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> sCblPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(256);

    private static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    private static final ThreadFactory sThreadFactoryImage = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "Task ImageLoader #" + mCount.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> sPoolWorkQueueImageLoader =
            new LinkedBlockingQueue<Runnable>(128);

    static {
        // Must stay below the queue, factory and SERIAL_EXECUTOR fields, since static initializers
        // run in textual order and initializeExecutors reads them.
        initializeExecutors();
    }

    public static Executor getThreadPoolExecutor() {
        return THREAD_POOL_EXECUTOR;
    }

    public static Executor getCblThreadPoolExecutor() {
        return CBL_THREAD_POOL_EXECUTOR;
    }

    public static Executor getSerialExecutor() {
        return SERIAL_EXECUTOR;
    }

    public static Executor getThreadPoolExecutorImageLoader() {
        return THREAD_POOL_EXECUTOR_IMAGELOADER;
    }

    public static void initializeExecutors() {
        // Only a missing or shut-down pool is replaced, so calling this while the pools are live
        // changes nothing.
        if (THREAD_POOL_EXECUTOR == null || THREAD_POOL_EXECUTOR.isShutdown()) {
            THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                    KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory,
                    new EventReStartingRejectedExecutionHandler("App"));

            // A serial task queued on the old pool was dropped with its queue, so the next one
            // starts on the new pool.
            ((SerialExecutor) SERIAL_EXECUTOR).scheduleNext();
        }

        if (CBL_THREAD_POOL_EXECUTOR == null || CBL_THREAD_POOL_EXECUTOR.isShutdown()) {
            CBL_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                    KEEP_ALIVE, TimeUnit.SECONDS, sCblPoolWorkQueue, sCblThreadFactory,
                    new EventReStartingRejectedExecutionHandler("Cbl"));
        }

        if (THREAD_POOL_EXECUTOR_IMAGELOADER == null ||
                THREAD_POOL_EXECUTOR_IMAGELOADER.isShutdown()) {

            THREAD_POOL_EXECUTOR_IMAGELOADER = new ThreadPoolExecutor(CORE_POOL_SIZE,
                    MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueueImageLoader,
                    sThreadFactoryImage, new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    // Drops the rejected task and every queued image task instead of restarting
                    // anything.
                    sPoolWorkQueueImageLoader.clear();
                }
            });

            // Lets even core image threads exit after one idle second, so the pool holds no
            // threads between bursts.
            THREAD_POOL_EXECUTOR_IMAGELOADER.allowCoreThreadTimeOut(true);
        }
    }

    public static void shutDownExecutors() throws InterruptedException {
        THREAD_POOL_EXECUTOR.shutdownNow();
        CBL_THREAD_POOL_EXECUTOR.shutdownNow();
        THREAD_POOL_EXECUTOR_IMAGELOADER.shutdownNow();

        // Each wait is capped at one second, so tasks that ignore interruption may still be
        // running after this returns.
        THREAD_POOL_EXECUTOR.awaitTermination(KEEP_ALIVE, TimeUnit.SECONDS);
        CBL_THREAD_POOL_EXECUTOR.awaitTermination(KEEP_ALIVE, TimeUnit.SECONDS);
        THREAD_POOL_EXECUTOR_IMAGELOADER.awaitTermination(KEEP_ALIVE, TimeUnit.SECONDS);
    }

    private static class EventReStartingRejectedExecutionHandler
            implements RejectedExecutionHandler {
        final String executorName;

        private EventReStartingRejectedExecutionHandler(String executorName) {
            super();
            this.executorName = executorName;
        }

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            String errorMsg = executorName + " executor's work queue is full. Re-starting event";
            PrireRoLog.e(TAG, errorMsg);

            // The rejected task r is never run; the restart happens on the thread whose execute
            // call overflowed.
            restartAllExecutorsAndEvent();
            CrittercismSentry.logHandledException(new IllegalStateException(errorMsg));
        }

        protected void restartAllExecutorsAndEvent() {
            sPoolWorkQueue.clear();
            sCblPoolWorkQueue.clear();
            sPoolWorkQueueImageLoader.clear();

            try {
                shutDownExecutors();
            } catch (InterruptedException e) {
                PrireRoLog.w(TAG, "Unable to shutdown executors", e);
            }

            // Every pool is shut down by now, so all three are rebuilt and the serial executor
            // resumes on the new general pool.
            initializeExecutors();

            PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
            SyncFragment.startSyncFragmentWithPendingEvent(activeEvent);
        }
    }

    /**
     * Runs tasks one after another, using our THREAD_POOL_EXECUTOR as inner executor.
     */

    private static class SerialExecutor implements Executor {
        /**
         * Pending wrapped tasks in arrival order, guarded by the SerialExecutor monitor.
         */
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
        /**
         * The wrapped task most recently handed to the general pool, or null when nothing is
         * queued or running.
         */
        Runnable mActive;

        /**
         * Each task is wrapped so the next one is scheduled in finally, even if the task throws;
         * mActive being non-null means a task is queued or running. A task that a new pool has
         * already moved past schedules nothing.
         */
        public synchronized void execute(final Runnable r) {
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        synchronized (SerialExecutor.this) {
                            if (mActive == this) {
                                scheduleNext();
                            }
                        }
                    }
                }
            });
            // Execute starts a task only when idle; otherwise the running task's finally block
            // picks this one up.
            if (mActive == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // Polling an empty deque sets mActive to null, which marks the executor idle for the
            // next execute call.
            if ((mActive = mTasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }
}
