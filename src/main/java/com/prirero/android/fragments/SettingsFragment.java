/*
 * Shows the preferences defined in the settings XML resource on a white background.
 */
package com.prirero.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import com.prirero.android.R;

/** Application settings (res/xml/settings.xml): the event's lock code. */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference hierarchy is inflated only after super.onCreate has run.
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The background is set here because the view exists only after creation.
        view.setBackgroundColor(Color.WHITE);
    }
}
