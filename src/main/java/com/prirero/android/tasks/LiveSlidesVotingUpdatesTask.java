package com.prirero.android.tasks;

import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.dto.LiveSlidesInfo;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;

/**
 * Polls the live slides URL every refreshInterval milliseconds until cancelled and hands each
 * answer to onNewInfo on the UI thread.
 */
public abstract class LiveSlidesVotingUpdatesTask extends AsyncTask<String, LiveSlidesInfo, Void> {

    private static final String TAG = LiveSlidesVotingUpdatesTask.class.getSimpleName();

    private final int mRefreshInterval;

    public LiveSlidesVotingUpdatesTask(int refreshInterval) {
        mRefreshInterval = refreshInterval;
    }

    public abstract void onNewInfo(LiveSlidesInfo liveSlidesInfo);

    @Override
    protected Void doInBackground(String... params) throws Exception {
        RemoteUrlLoader loader = new RemoteUrlLoader(params[0]);
        // Cancellation is checked only once per round, so after cancel the loop can run for up to
        // one more poll plus refreshInterval ms.
        while (!isCancelled()) {
            try {
                publishProgress(loader.get(LiveSlidesInfo.class));
            } catch (IOException e) {
                // A failed poll is skipped; the next one tries again
                PrireRoLog.w(TAG, "Live slides poll failed", e);
            }
            // The wait follows every attempt, failed ones too, so each poll starts refreshInterval
            // ms after the previous one ends. An interrupt here ends the task with
            // InterruptedException.
            Thread.sleep(mRefreshInterval);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(LiveSlidesInfo... values) {
        // A result published before cancel can arrive after it; this drops it.
        if (!isCancelled()) {
            onNewInfo(values[0]);
        }
    }
}
