package com.prirero.android.appscripts;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work over to the Android main thread, e.g. script results that update views.
 */
public class UiThreader {

    /**
     * One shared instance. Its Handler is tied to the main looper, so it can be built from any
     * thread.
     */
    private static final UiThreader instance = new UiThreader();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static UiThreader getInstance() {
        return instance;
    }

    /**
     * Always posts, even from the main thread, so the runnable runs later rather than inline.
     */
    public void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }
}
