package com.prirero.android.helpers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.fragments.EventsInvitationsPagerFragment;
import com.prirero.android.fragments.LoginFragment;
import com.prirero.android.prirero.android.metadata.Constants;

/**
 * Places screens in the activity's containers: home_container holds the home screen, nav_container
 * the opened screens (in dual panes, the first level; deeper levels go to nav_container2) and
 * fullscreen_container what covers everything (activation, events list, full-screen navs).
 */
public class FragmentHelper {

    /**
     * Pushes the fragment on the back stack, with the tag as the back-stack entry name
     */
    public static void addTopFragment(Fragment fragment, String tag, boolean fullscreen, Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        int container;
        if (fullscreen) {
            container = R.id.fullscreen_container;
        } else if (PrireRoApplication.getInstance().isDualPanes() && fm.getBackStackEntryCount() > 0) {
            container = R.id.nav_container2;
        } else {
            container = R.id.nav_container;
        }
        // commitAllowingStateLoss does not throw after onSaveInstanceState. The change can be lost
        // if the activity is then restored.
        fm.beginTransaction()
                .replace(container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * Shows the login screen in place of the full-screen content
     */
    public static void displayLoginFragment(FragmentManager fm) {
        // Replaced without a back-stack entry, so back does not return to the previous full-screen
        // content.
        fm.beginTransaction()
                .replace(R.id.fullscreen_container, new LoginFragment(), Constants.Tag.LOGIN_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Opens the login screen over the current one; back returns to it
     */
    public static void addLoginFragment(FragmentManager fm) {
        // add rather than replace keeps the current full-screen fragment underneath.
        fm.beginTransaction()
                .add(R.id.fullscreen_container, new LoginFragment(), Constants.Tag.LOGIN_FRAGMENT_TAG)
                .addToBackStack(Constants.Tag.LOGIN_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    public static void displayEventListFragment(FragmentManager fm) {
        fm.beginTransaction()
                .replace(R.id.fullscreen_container, new EventsInvitationsPagerFragment(), Constants.Tag.EVENTS_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    public static void addEventListFragment(FragmentManager fm) {
        fm.beginTransaction()
                .add(R.id.fullscreen_container, new EventsInvitationsPagerFragment(), Constants.Tag.EVENTS_FRAGMENT_TAG)
                .addToBackStack(Constants.Tag.EVENTS_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Pops every back-stack entry at once
     */
    public static void clearFragmentsBackStack(FragmentManager fm) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. Immediate, so the stack is
        // empty on return.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Pops the entries down to and including the named one; nothing when there is no such entry
     */
    public static void clearFragmentsBackStack(FragmentManager fm, String name) {
        // The named entry itself is popped as well.
        fm.popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Pops the entries one by one, asynchronously, so back-stack listeners see each change
     */
    public static void clearFragmentsBackStackLazy(FragmentManager fm) {
        // The count is read once. popBackStack only queues the pop, so looping on
        // getBackStackEntryCount() > 0 would never end.
        for (int i = fm.getBackStackEntryCount(); i > 0; i--) {
            fm.popBackStack();
        }
    }
}
