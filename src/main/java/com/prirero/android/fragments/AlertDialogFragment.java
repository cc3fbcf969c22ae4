package com.prirero.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.prirero.android.appscripts.AsPendingFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Alert with a title, a message and up to three buttons ("title", optional "appscript_action"
 * run on tap). The setters only store values, so they may run on any thread before show.
 */
public class AlertDialogFragment extends DialogFragment {

    protected String mTitle;
    protected String mMessage;
    /**
     * Empty by default, so a dialog without buttons still builds.
     */
    protected List<Map<String, Object>> mButtons = new ArrayList<>();
    protected boolean mDismissRequested;

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setButtons(List<Map<String, Object>> buttons) {
        mButtons = buttons;
    }

    /**
     * A single button that only closes the dialog.
     */
    public void setSingleButton(String title) {
        Map<String, Object> button = new HashMap<>();
        button.put("title", title);
        // A new list replaces any earlier buttons instead of appending to them.
        mButtons = new ArrayList<>();
        mButtons.add(button);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(mTitle).setMessage(mMessage);
        // Only the first three entries become buttons, in the order positive, negative, neutral;
        // any further entries are ignored.
        for (int i = 0; i < mButtons.size() && i < 3; i++) {
            final Map<String, Object> button = mButtons.get(i);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A button without "appscript_action" does nothing beyond the close that any
                    // AlertDialog button tap performs.
                    AsPendingFunction action = (AsPendingFunction) button.get("appscript_action");
                    if (action != null) action.trigger();
                }
            };
            String title = (String) button.get("title");
            if (i == 0) builder.setPositiveButton(title, listener);
            else if (i == 1) builder.setNegativeButton(title, listener);
            else builder.setNeutralButton(title, listener);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Honours a dismiss requested before the fragment was added. It calls super.dismiss
        // directly because this already runs on the main thread and the override would only post
        // again.
        if (mDismissRequested) super.dismiss();
    }

    /**
     * Safe from any thread, also before the dialog is shown: it then closes as soon as it starts.
     */
    @Override
    public void dismiss() {
        // Always posted, even from the main thread, so the dialog is never closed before this
        // method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread, so this check cannot interleave with onStart reading
                // mDismissRequested.
                if (isAdded()) AlertDialogFragment.super.dismiss();
                else mDismissRequested = true;
            }
        });
    }
}
