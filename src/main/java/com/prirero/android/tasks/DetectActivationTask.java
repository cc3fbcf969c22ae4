/*
 * Picks the event to treat as active: the Me document's last event if one is set, otherwise the
 * first event whose initial load has completed, in the iteration order of the events map. If
 * neither exists, it throws instead of returning null.
 */
package com.prirero.android.tasks;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;

/**
 * Base class for detection of which application has been activated on the current device
 */
public abstract class DetectActivationTask extends AsyncTask<Void, Void, PrireRoEvent> {
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = DetectActivationTask.class.getSimpleName();

    @Override
    protected PrireRoEvent doInBackground(Void... params) throws Exception {

        // try the last event
        MeDocument me = MeDocument.getMeDocument();

        // The last event takes priority even if its initial load has not completed; the load check
        // applies only to the fallback search.
        PrireRoEvent activeEvent = me.getLastEvent();
        if (activeEvent == null) {
            // else, choose whichever is active
            for (PrireRoEvent event : me.getEvents().values()) {
                // Events whose initial load is still running are passed over, and the first one
                // that qualifies ends the search.
                if (event.isInitialLoadCompleted()) {
                    activeEvent = event;
                    break;
                }
            }

            if (activeEvent == null) {
                // Thrown from the background step so the task ends with an error rather than
                // handing a null event onward.
                throw new Exception("Unable to find active events!");
            }
        }

        return activeEvent;
    }

}
