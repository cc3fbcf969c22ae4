/*
 * Wraps a single inner AsyncTask whose hooks forward to this class's no-argument versions. The
 * three execute methods pick ThreadManager's pool, its serial executor or its Cbl pool. The inner
 * task is created once per instance, so a second call to any of them throws IllegalStateException.
 */
package com.prirero.android.concurrent;

import com.prirero.android.utils.PrireRoLog;

/**
 * An AsyncTask without parameters, progress or result: doInBackground runs on a worker, then
 * onSuccess or onError on the main thread.
 */
public abstract class SimpleTask {
    private static final String TAG = SimpleTask.class.getSimpleName();

    private final AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected void onPreExecute() {
            SimpleTask.this.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) throws Exception {
            SimpleTask.this.doInBackground();
            // Nothing is returned, so success carries no value and onSuccess takes no argument.
            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            SimpleTask.this.onSuccess();
        }

        @Override
        protected void onError(Throwable t) {
            SimpleTask.this.onError(t);
        }
    };

    protected abstract void doInBackground() throws Exception;

    protected void onPreExecute() {
    }

    protected void onSuccess() {
    }

    protected void onError(Throwable t) {
        PrireRoLog.e(TAG, "Task failed", t);
    }

    public void execute() {
        mTask.executeOnExecutor(ThreadManager.getThreadPoolExecutor());
    }

    /**
     * Runs after every task started before it with executeSerial.
     */
    public void executeSerial() {
        mTask.executeOnExecutor(ThreadManager.getSerialExecutor());
    }

    public void executeForCbl() {
        mTask.executeOnExecutor(ThreadManager.getCblThreadPoolExecutor());
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // After this returns true, neither onSuccess nor onError runs, even if the work has
        // already completed.
        return mTask.cancel(mayInterruptIfRunning);
    }
}
