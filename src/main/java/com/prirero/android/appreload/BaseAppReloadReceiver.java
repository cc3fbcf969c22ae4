package com.prirero.android.appreload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirero.android.prirero.android.metadata.BundleKeys;

import java.util.HashMap;

/**
 * Receives {@link AppReloadIntent}s; the changed document is null for timers, notices and
 * deletions.
 */
public abstract class BaseAppReloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unchecked cast: a missing extra gives null, but any type other than HashMap throws
        // ClassCastException.
        onAppReload((HashMap<String, Object>) intent.getSerializableExtra(BundleKeys.Broadcast.ChangesFeed.CHANGED_DOC));
    }

    protected abstract void onAppReload(HashMap<String, Object> changedDoc);
}
