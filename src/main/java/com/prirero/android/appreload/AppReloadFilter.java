/*
 * Builds an intent filter whose actions are the reload actions for one trigger, or for every
 * trigger in a ReloadTriggers set, in AppReloadIntent's action format.
 */
package com.prirero.android.appreload;

import android.content.IntentFilter;

import com.prirero.android.utils.ReloadTriggers;

/**
 * Matches the {@link AppReloadIntent}s of the given triggers.
 */
public class AppReloadFilter extends IntentFilter {

    public AppReloadFilter(String trigger) {
        addAction(AppReloadIntent.toAction(trigger));
    }

    public AppReloadFilter(ReloadTriggers reloadTriggers) {
        for (String trigger : reloadTriggers.getAll()) {
            addAction(AppReloadIntent.toAction(trigger));
        }
    }
}
