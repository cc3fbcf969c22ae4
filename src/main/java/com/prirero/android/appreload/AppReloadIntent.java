package com.prirero.android.appreload;

import android.content.Intent;

/**
 * Local broadcast telling that a reload trigger fired: a changed doc id or fp_type, a timer or an
 * in-app notice. The trigger is carried in the action, as {@link AppReloadFilter} expects it.
 */
public class AppReloadIntent extends Intent {

    /**
     * Filter and intent must build the action the same way, through toAction.
     */
    static final String ACTION_PREFIX = "com.prirero.android.APP_RELOAD:";

    public AppReloadIntent(String trigger) {
        super(toAction(trigger));
    }

    static String toAction(String trigger) {
        return ACTION_PREFIX + trigger;
    }
}
