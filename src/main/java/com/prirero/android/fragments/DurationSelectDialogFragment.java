/*
 * Shows the items of a caller-supplied suggestion adapter as a dialog list. A tap reads the item's
 * values map and passes its "duration", converted to int by CouchTyper, and its "title" to the
 * subclass hook. setDurationsAdapter must be called before the dialog is created.
 */
package com.prirero.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.prirero.android.helpers.CouchTyper;

/**
 * Picker of a meeting duration among the nav's duration suggestions; a pick reports the item's
 * "duration" (seconds) and "title".
 */
public abstract class DurationSelectDialogFragment extends DialogFragment {

    /**
     * Held only in this field and not in the fragment arguments, so it must be set on the instance
     * before it is shown.
     */
    protected ArrayAdapter<NewMeetingNavFragment.SuggestionItem> mDurationsAdapter;

    protected abstract void onDurationSelected(int duration, String durationText);

    public void setDurationsAdapter(ArrayAdapter<NewMeetingNavFragment.SuggestionItem> durationsAdapter) {
        mDurationsAdapter = durationsAdapter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setAdapter(mDurationsAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NewMeetingNavFragment.SuggestionItem item = mDurationsAdapter.getItem(which);
                        // The title is cast to String, so a title value of another type throws
                        // ClassCastException. The list position which indexes the same adapter the
                        // dialog displays.
                        onDurationSelected(CouchTyper.toInt(item.getValues().get("duration")), (String) item.getValues().get("title"));
                    }
                })
                .create();
    }
}
