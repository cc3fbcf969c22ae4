/*
 * Opens a dialog built from the function's parameters on the activity's fragment manager; the
 * fragment argument is not used.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.prirero.android.fragments.AlertDialogFragment;
import com.prirero.android.helpers.CouchTyper;

/** Shows an alert with the "title" and "message" parameters. */
public class AlertFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment fragment, Activity activity) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        // CouchTyper turns a missing title or message into an empty string, and a whole-number
        // double into digits without decimals.
        dialog.setTitle(CouchTyper.toString(mParameters.get("title")));
        dialog.setMessage(CouchTyper.toString(mParameters.get("message")));
        dialog.show(activity.getFragmentManager(), "AlertDialogFragment");
    }
}
