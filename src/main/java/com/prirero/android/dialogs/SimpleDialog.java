/*
 * Title and message travel in the fragment arguments, which Android keeps when the fragment is
 * recreated. Showing is deferred until AppHelper reports a visible activity and hands over its
 * FragmentManager.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.prirero.android.metadata.BundleKeys;

/** Title and message with one button that closes the dialog. */
public class SimpleDialog extends DialogFragment {

    /** Shows the dialog on the visible activity, or once an activity becomes visible. */
    public void showSelf(String title, String message) {
        Bundle args = new Bundle();
        args.putString(BundleKeys.Fragment.SimpleDialog.TITLE, title);
        args.putString(BundleKeys.Fragment.SimpleDialog.MESSAGE, message);
        // Arguments must be in place before show, because onCreateDialog reads both strings back
        // from them.
        setArguments(args);
        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager currentFragmentManager) {
                // Runs whenever an activity is visible, which may be at once or later, so the
                // dialog appears on whichever activity is current at that moment.
                show(currentFragmentManager, "simple_dialog");
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Title or message is null when showSelf was not used to set the arguments.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(BundleKeys.Fragment.SimpleDialog.TITLE))
                .setMessage(getArguments().getString(BundleKeys.Fragment.SimpleDialog.MESSAGE))
                .setPositiveButton(TrHelper.getInstance().find("general.ok"), null)
                .create();
    }
}
