package com.prirero.android.helpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wall-clock time and named time marks (e.g. when the app went to background)
 */
public class TimeHelper {
    /**
     * Concurrent map, so labels can be saved and removed from different threads; it takes no null
     * label.
     */
    protected static final Map<String, Long> mLabels = new ConcurrentHashMap<>();

    public static long getSystemTimeInMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Saving a label again restarts it from now.
     */
    public static void saveTimeLabel(String label) {
        mLabels.put(label, getSystemTimeInMillis());
    }

    /**
     * Milliseconds elapsed since the label was saved, 0 when it was never saved. The label is
     * forgotten.
     */
    public static long removeTimeLabel(String label) {
        Long saved = mLabels.remove(label);
        // Wall-clock based, so the result is negative if the clock was set back meanwhile.
        return saved != null ? getSystemTimeInMillis() - saved : 0;
    }
}
