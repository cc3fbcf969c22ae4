package com.prirero.android.tasks;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsGlobalEventHandlers;
import com.prirero.android.helpers.ActivatedPersonExtensionsHelper;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.ui.views.SpotManFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.WebViewPool;

/**
 * Activates an event contained in the active person record and configures the UI
 */
public class ActivateEventTask extends LocalDbTask<PrireRoEvent, Void, Void> {

    protected static final String TAG = ActivateEventTask.class.getSimpleName();

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final ServiceManager mSmgr = ServiceManager.getInstance();

    /**
     * Captured on the UI thread before the switch, so that its databases can be closed once the
     * new event is active.
     */
    private PrireRoEvent previousEvent;

    @Override
    protected void onPreExecute() {
        previousEvent = mApp.getActiveEvent();
    }

    /**
     * Call the globalEventHandler:onUnload appscript before loading the next event.
     * Must reset global values also to avoid giving the onUnloadScripts the next event
     * global values
     */
    protected void onPreviousEventCleanup() {
        // appscripts initiated
        // and the previous event was known
        if (mApp.getActiveEvent() != null
            && AppScripts.appScriptsEnabled()) {
            // call globalEventHandler:onUnload
            new AsGlobalEventHandlers().executeOnUnloadScripts();
            AppScripts.getInstance().initValues();
        }
    }

    @Override
    protected Void doInBackground(PrireRoEvent... params) throws Exception {
        MeDocument me = MeDocument.getMeDocument();

        onPreviousEventCleanup();

        PrireRoEvent event = params[0];

        PrireRoServer conn = mApp.getDeviceServer();

        // The me document is saved before the databases are opened, so the event is recorded as
        // last-used even if opening fails afterwards.
        me.putEvent(event);
        me.setLastEvent(event);
        me.saveMeDocument();

        PrireRoLog.v(TAG, "Updated event " + event.getEventId() + " on dbdev-prirero/me");

        String eventDatabaseName = PrireRoApi.getEventLocalDatabaseName(event);
        PrireRoDatabase eventDb;
        try {
            eventDb = conn.openDatabase(eventDatabaseName, true);
        } catch (DatabaseAccessException e) {
            throw new LocalDbException(1481,
                "general.operation_failed", e);
        }
        event.setDeviceDatabase(eventDb);

        String eventSettingsDbName = PrireRoApi.getEventSettingsDatabaseName(
                event);
        PrireRoDatabase eventSettingsDb = null;
        try {
            eventSettingsDb = conn.openDatabase(eventSettingsDbName, true);
        } catch (DatabaseAccessException e) {
            // Fails with a BackEndException, not a LocalDbException, unlike the event database
            // above.
            throw new BackEndException(1204,
                    "instantiation.activation_assistance", e);
        }

        event.setEventSettingsDb(eventSettingsDb);

        // Everything the active event's consumers need (both databases) is attached before it is
        // published here.
        mApp.setActiveEvent(event);
        CrittercismSentry.setUsername(event.getCrittercismUsername());
        // buffered web views contain previously calculated templates
        WebViewPool.getInstance().flush();

        // request directory data
        new DirectoryServiceTask().execute();

        return null;
    }

    /**
     * Per-event caches and feeds are torn down only after a successful switch; a failed activation
     * leaves them intact.
     */
    @Override
    protected void onSuccess(Void success) {
        super.onSuccess(success);
        mSmgr.sleep();
        mSmgr.stopChangesFeed();

        // reset global values
        RenderValues.clearGlobalMappings();

        // buffered web views contain previously calculated templates
        WebViewPool.getInstance().flush();
        SpotManFragmentView.cleanSpotManViewsCache();
        AsExecutor.getInstance().cleanPerEventJsData();
        mSmgr.unregisterConfigDocUpdateReceiver();

        // Clear the listeners of the ActivatedPerson Extensions Helper
        ActivatedPersonExtensionsHelper.clearListeners();

        // The image cache of the previous event is dropped from memory
        if (!(ImageLoader.getInstance().isInited()))
            PrireRoApplication.getInstance().updateUniversalImageLoaderConfig();
        else
            ImageLoader.getInstance().clearMemoryCache();
        // Closed last, after every cache that could still reference the old databases has been
        // cleared.
        if (previousEvent != null && !previousEvent.equals(mApp.getActiveEvent())) { // close the databases of the previous event
            mApp.getDeviceServer().closeDatabase(previousEvent.getDeviceDatabase());
            mApp.getDeviceServer().closeDatabase(previousEvent.getEventSettingsDb());
        }
    }

}
