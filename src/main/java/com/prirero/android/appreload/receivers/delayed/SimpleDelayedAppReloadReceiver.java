package com.prirero.android.appreload.receivers.delayed;

import android.os.Handler;
import android.os.Looper;

import com.prirero.android.appreload.BaseAppReloadReceiver;

import java.util.HashMap;

/**
 * Collapses a burst of reloads into one {@link #onReloadTriggered()} on the main thread, once no
 * new reload came for {@link #RELOAD_DELAY_MS}.
 */
public abstract class SimpleDelayedAppReloadReceiver extends BaseAppReloadReceiver {

    /**
     * A reload arriving within this wait restarts it.
     */
    protected static final long RELOAD_DELAY_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mReload = new Runnable() {
        @Override
        public void run() {
            onReloadTriggered();
        }
    };

    @Override
    protected void onAppReload(HashMap<String, Object> changedDoc) {
        // Removing the pending run and posting again restarts the wait: reloads at 0, 0.5 and 0.9
        // s give one call at 1.9 s. changedDoc is not used.
        mHandler.removeCallbacks(mReload);
        mHandler.postDelayed(mReload, RELOAD_DELAY_MS);
    }

    protected abstract void onReloadTriggered();
}
