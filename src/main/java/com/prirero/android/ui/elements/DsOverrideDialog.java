/*
 * Dialog fragment with one URL field, prefilled from its arguments. OK passes the trimmed text to
 * onNewDsSet; any other dismissal calls onCancelled. The listener is cleared after the first
 * callback, so at most one of the two fires. The listener lives only in a field, so a fragment
 * recreated by the system has none and reports nothing.
 */
package com.prirero.android.ui.elements;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

/** Asks for a custom directory-service URL; confirming reports it, any other exit cancels. */
public class DsOverrideDialog extends DialogFragment {
    private static final String INITIAL_URL = "initial_url";

    public interface DsOverrideListener {
        void onNewDsSet(String url);

        void onCancelled();
    }

    protected DsOverrideListener mListener;

    public static DialogFragment newInstance(String initialUrl, DsOverrideListener listener) {
        DsOverrideDialog dialog = new DsOverrideDialog();
        Bundle args = new Bundle();
        args.putString(INITIAL_URL, initialUrl);
        dialog.setArguments(args);
        // Set after setArguments and kept only in this field, so it is lost on recreation.
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText urlInput = new EditText(getActivity());
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setText(getArguments().getString(INITIAL_URL));
        return new AlertDialog.Builder(getActivity())
                .setView(urlInput)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the listener here keeps the dismissal that follows the OK click
                        // from also calling onCancelled.
                        if (mListener != null) mListener.onNewDsSet(urlInput.getText().toString().trim());
                        mListener = null;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reached for Cancel, back, or any other dismissal not preceded by OK.
        if (mListener != null) mListener.onCancelled();
        mListener = null;
    }
}
