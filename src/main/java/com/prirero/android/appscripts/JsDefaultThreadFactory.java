package com.prirero.android.appscripts;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names App Scripts threads after their pool, so logs and reports tell which pool a thread is in.
 */
public class JsDefaultThreadFactory implements ThreadFactory {

    /**
     * Counts per factory instance, so each pool numbers its own threads from 1: "workers-pool-1",
     * "workers-pool-2", and so on.
     */
    private final AtomicInteger mThreadNumber = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, getThreadPoolName() + "-" + mThreadNumber.getAndIncrement());
    }

    /**
     * Subclasses override this to give their pool its own thread names.
     */
    protected String getThreadPoolName() {
        return "workers-pool";
    }
}
