package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.prirero.android.helpers.FragmentHelper;

/** Opens the events and invitations list on top of the current screens (back-stack name "events"). */
public class OpenEventsListFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment fragment, Activity activity) {
        // Needs only the activity's fragment manager, so the fragment may be null.
        FragmentHelper.addEventListFragment(activity.getFragmentManager());
    }
}
