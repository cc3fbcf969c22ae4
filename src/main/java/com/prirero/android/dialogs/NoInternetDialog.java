/*
 * Builds an untitled alert whose message and button label both come from TrHelper translations.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.prirero.android.helpers.TrHelper;
import com.prirero.android.prirero.android.metadata.TranslationKeys;

/** Tells the user there is no connection. Its button cancels, so onCancel runs on every exit. */
public class NoInternetDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Strings are looked up each time the dialog is created rather than kept in the arguments.
        TrHelper trHelper = TrHelper.getInstance();
        return new AlertDialog.Builder(getActivity())
                .setMessage(trHelper.find(TranslationKeys.General.ServerNotReachable))
                .setPositiveButton(trHelper.find("general.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() is used instead of dismiss() so the button exit takes the same
                        // cancel path as the back key.
                        dialog.cancel();
                    }
                })
                .create();
    }
}
