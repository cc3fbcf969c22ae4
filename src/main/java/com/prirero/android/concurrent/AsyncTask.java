/*
 * Task state is shared across three threads: the caller, the pool worker and the main thread.
 * mStarted enforces single use under the instance lock. mCancelled is checked before
 * doInBackground, before each progress update and before the result is delivered. mWorker lets
 * cancel reach the running thread.
 */
package com.prirero.android.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.prirero.android.utils.PrireRoLog;

import java.util.concurrent.Executor;

/**
 * Like Android's AsyncTask: doInBackground runs on an executor (ThreadManager's pool by default),
 * then onSuccess or onError runs on the main thread. Results are posted straight to the main
 * looper, so they arrive even when ThreadManager's pools were shut down meanwhile. A task runs
 * once; after cancel() neither onSuccess nor onError is called.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    private static final String TAG = AsyncTask.class.getSimpleName();

    /**
     * Read and set only inside synchronized (this), so two concurrent execute calls cannot both
     * pass the once-only check.
     */
    private boolean mStarted;
    /**
     * Volatile so the worker and main threads see a cancel without taking the lock.
     */
    private volatile boolean mCancelled;
    /**
     * The worker thread running this task; null before it starts and after it finishes, which
     * cancel relies on when deciding whether to interrupt.
     */
    private volatile Thread mWorker;

    protected abstract Result doInBackground(Params... params) throws Exception;

    protected void onPreExecute() {
    }

    protected void onSuccess(Result result) {
    }

    protected void onError(Throwable t) {
        PrireRoLog.e(TAG, "Task failed", t);
    }

    protected void onProgressUpdate(Progress... values) {
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        // Each call posts its own message, so updates published before a cancel but handled after
        // it are dropped by the check.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled) {
                    onProgressUpdate(values);
                }
            }
        });
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(ThreadManager.getThreadPoolExecutor(), params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor,
                                                                       final Params... params) {
        synchronized (this) {
            if (mStarted) {
                throw new IllegalStateException("Cannot execute task: a task can be executed only once");
            }
            mStarted = true;
        }
        // Runs on the calling thread, before the work is queued.
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                mWorker = Thread.currentThread();
                Result result = null;
                Throwable error = null;
                try {
                    // A task cancelled while still queued skips doInBackground entirely, and its
                    // delivery is then dropped as well.
                    if (!mCancelled) {
                        result = doInBackground(params);
                    }
                } catch (Throwable t) {
                    // Catching Throwable sends errors, not only exceptions, to onError on the main
                    // thread.
                    error = t;
                } finally {
                    // Clearing mWorker under the same lock cancel takes means cancel either
                    // interrupts while the task still runs or sees null, so it never interrupts
                    // the pool thread once it has moved on.
                    synchronized (AsyncTask.this) {
                        mWorker = null;
                        // Drop an interrupt from cancel() so it does not hit the pool's next task
                        Thread.interrupted();
                    }
                }
                deliver(result, error);
            }
        });
        return this;
    }

    private void deliver(final Result result, final Throwable error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread at delivery time, so a cancel made after
                // doInBackground has finished still suppresses both callbacks.
                if (mCancelled) {
                    return;
                }
                if (error != null) {
                    onError(error);
                } else {
                    onSuccess(result);
                }
            }
        });
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Only the first cancel returns true, whether or not the task has started or already
        // finished.
        if (mCancelled) {
            return false;
        }
        mCancelled = true;
        synchronized (this) {
            if (mayInterruptIfRunning && mWorker != null) {
                mWorker.interrupt();
            }
        }
        return true;
    }

    public final boolean isCancelled() {
        return mCancelled;
    }
}
