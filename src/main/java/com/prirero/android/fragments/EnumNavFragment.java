package com.prirero.android.fragments;

/**
 * enum_nav: the list-style home (nav_home1 when the manifest has no home blocks); the activity
 * is told while it is on screen.
 */
public class EnumNavFragment extends ListNavFragment {

    @Override
    public void onResume() {
        super.onResume();
        getPrireRoActivity().setEnumHomeVisible(true);
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, the reverse of onResume, where it is set after
        // super.onResume.
        getPrireRoActivity().setEnumHomeVisible(false);
        super.onPause();
    }
}
