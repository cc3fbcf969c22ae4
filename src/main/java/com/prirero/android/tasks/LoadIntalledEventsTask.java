package com.prirero.android.tasks;

import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Loads the events installed on the device from the me document.
 */
public class LoadIntalledEventsTask extends AsyncTask<Void, Void, Collection<PrireRoEvent>> {

    /**
     * Only the collection is new; it holds the same event objects as the me document.
     */
    @Override
    protected Collection<PrireRoEvent> doInBackground(Void... params) throws Exception {
        // A copy, since the me document's map may change while the caller uses it
        return new ArrayList<>(MeDocument.getMeDocument().getEvents().values());
    }
}
