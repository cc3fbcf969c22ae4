package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.prirero.android.fragments.SettingsFragment;
import com.prirero.android.helpers.FragmentHelper;

/** Opens the application settings on top of the current screens (back-stack name "settings"). */
public class OpenSettingsFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment fragment, Activity activity) {
        // Needs only the activity. The flag that OpenNavFunction sets for fullscreen docs on dual
        // panes is always false here.
        FragmentHelper.addTopFragment(new SettingsFragment(), "settings", false, activity);
    }
}
