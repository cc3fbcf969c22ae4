/*
 * Watches the active event's device database and turns every document change into local
 * broadcasts. For each change, handleSpecialCase first updates app state for known ids or
 * fp_types, such as replication settings, translations, config, the event document, theme,
 * settings, person extensions, app scripts, navs and person photos. broadcastChange then sends one
 * AppReloadIntent built from the document id and one built from its fp_type. A TimerHandler also
 * broadcasts 1, 3 and 5 minute timer intents until stopped. startChangesFeed must run before
 * stopChangesFeed can detach the listener, because it stores the database that the listener was
 * added to.
 */
package com.prirero.android.services;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.couchbase.lite.Database;
import com.couchbase.lite.DocumentChange;
import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.appreload.AppReloadIntent;
import com.prirero.android.appscripts.context.AsSettings;
import com.prirero.android.helpers.ActivatedPersonExtensionsHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.ActivatedPersonExtensions;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.EventDocument;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.WebViewPool;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ChangesFeed {

    protected static final String TAG = ChangesFeed.class.getSimpleName();
    /**
     * Captured once when the class is initialized, so PrireRoApplication.getInstance() must
     * already return the application at that point; TimerHandler reads it too.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    /**
     * Handler message codes. Each one is re-posted by TimerHandler with its own period, so the
     * three timers repeat independently of each other.
     */
    protected static final int ONE_MIN_TIMER_MSG = 1;
    protected static final int THREE_MIN_TIMER_MSG = 3;
    protected static final int FIVE_MIN_TIMER_MSG = 5;

    private static ChangesFeed instance;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ChangesFeed getInstance() {
        if (instance == null) {
            instance = new ChangesFeed();
        }

        return instance;
    }

    private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mApp);
    /**
     * A Handler built with the no-argument constructor binds to the Looper of the thread that
     * creates it, so the first getInstance() call must come from a thread that has a Looper, and
     * timer messages are handled on that thread.
     */
    protected final TimerHandler mTimerHandler = new TimerHandler();
    protected ServiceManager mServiceManager = ServiceManager.getInstance();

    private PrireRoDatabase db;

    public void startChangesFeed() {
        PrireRoLog.i(TAG, "Starts the changes feed service");
        startTimers();

        // Kept in a field so stopChangesFeed removes the listener from this same database, even if
        // the active event changes later.
        db = mApp.getActiveEvent().getDeviceDatabase();
        db.getDatabase().addChangeListener(this.changeListener);
    }
    public void stopChangesFeed() {
        stopTimers();

        // db is null when the feed was never started, so there is nothing to detach.
        if (db != null) {
            db.getDatabase().removeChangeListener(this.changeListener);
        }
    }

    private Database.ChangeListener changeListener = new Database.ChangeListener() {
        @Override
        public void changed(Database.ChangeEvent event) {

            // Changes are broadcast one by one, in the order the event lists them.
            for (DocumentChange change : event.getChanges()) {
                PrireRoLog.i(TAG, "Document change: " + change.getDocumentId() + ", rev: " + change.getRevisionId());

                broadcastChange(change);
            }

        }
    };

    /**
     * handleSpecialCase runs before either broadcast, so receivers of the intents already see the
     * updated app state.
     */
    protected void broadcastChange(final DocumentChange change) {

        // Handle special cases
        handleSpecialCase(change);

        String docId = change.getDocumentId();
        // Cast to HashMap so that putExtra accepts it as a Serializable. It may be null, which the
        // fp_type check below allows for.
        HashMap<String, Object> changedDoc = (HashMap<String,Object>) change.getAddedRevision().getProperties();

        // First send broadcast on document id
        AppReloadIntent idIntent = new AppReloadIntent(docId);
        // Example: a change to a document with id "abc" and fp_type "nav" sends an AppReloadIntent
        // built from "abc", then one built from "nav". Both carry the same document and id extras.
        idIntent.putExtra("changed_doc", changedDoc);
        idIntent.putExtra("changed_doc_id", docId);
        broadcastManager.sendBroadcast(idIntent);

        // Then send broadcast on document type
        if (changedDoc != null && changedDoc.get("fp_type") != null) {
            String fpType = CouchTyper.toString(changedDoc.get("fp_type"));

            AppReloadIntent typeIntent = new AppReloadIntent(fpType);
            typeIntent.putExtra("changed_doc", changedDoc);
            typeIntent.putExtra("changed_doc_id", docId);
            broadcastManager.sendBroadcast(typeIntent);
        } else {
            PrireRoLog.i(TAG, "Changed doc has no fp_type: " + docId);
        }

    }

    /**
     * Dispatches on the changed document's id, compared case-insensitively. The first matching id
     * branch wins, and only documents that match none of the fixed ids reach the fp_type handling
     * at the end.
     */
    protected void handleSpecialCase(DocumentChange change) {
        PrireRoEvent activeEvent = mApp.getActiveEvent();
        // Read before any branch, so every change needs an active event that has an activated
        // person.
        String currentPerson = (String) activeEvent.getActivatedPerson().get("_id");
        String changeDocId = change.getDocumentId();
        // May be null. The fp_type branch below guards against that before reading any field.
        Map<String, Object> newDocument = change.getAddedRevision().getProperties();
        if (changeDocId.equalsIgnoreCase("replsettings")) {
            mServiceManager.reloadReplicationSettings();
        } else if (changeDocId.equalsIgnoreCase("i18n")) {
            // The translations are replaced before "i18n_updated" is sent, so receivers read the
            // new document.
            activeEvent.setTranslationDocument(newDocument);
            broadcastManager.sendBroadcast(new AppReloadIntent("i18n_updated"));
        } else if (changeDocId.equalsIgnoreCase("config")) {
            // Jackson converts the raw map into a ConfigDocument. It must be stored on the active
            // event first, because updateNotifications reads the config back from there.
            ConfigDocument configDoc = ObjectMapperFactory.getObjectMapper().convertValue(newDocument, ConfigDocument.class);
            activeEvent.setConfigDoc(configDoc);

            updateNotifications();
        } else if (changeDocId.equalsIgnoreCase(activeEvent.getEventId())) {
            EventDocument eventDoc = ObjectMapperFactory.getObjectMapper().convertValue(newDocument, EventDocument.class);
            activeEvent.setEventDoc(eventDoc);

            // If the image path or the app store cache fails, the new event document stays set and
            // the failure is only logged.
            try {
                activeEvent.calculateEventImageFilePath();
                // Update the app store cache
                MeDocument.getMeDocument().saveMeDocument();
            } catch (DatabaseAccessException | DatabaseOperationException | LocalDbTask.LocalDbException e) {
                PrireRoLog.w(TAG, "Unable to calculate event image's local file for current event: " + activeEvent.getEventId(), e);
            }

            PrireRoLog.i(TAG, "event document updated!");
        } else {
            // This is not part of the else-if chain, so a "theme" document also goes on to the
            // checks below, including the fp_type handling.
            if (changeDocId.equalsIgnoreCase("theme")) {
                ThemeHelper themeHelper = ThemeHelper.getInstance();

                JsonNode theme = ObjectMapperFactory.getObjectMapper().convertValue(newDocument, JsonNode.class);
                EventTheme currentTheme = new EventTheme(theme, false);

                themeHelper.loadEventTheme(currentTheme);

                Intent intent = new Intent("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION");
                LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
            }

            // Settings, extensions and app scripts are each handled only when the manifest or
            // AppScripts enables them. Otherwise a document with that id falls through to the
            // fp_type handling.
            if (activeEvent.getManifest().getContextSettings() != null && changeDocId.equalsIgnoreCase("settings")) {
                loadSettings(newDocument);
            } else if (activeEvent.getManifest().getContextActivatedPersonExtensions() != null && changeDocId.equalsIgnoreCase("activatedperson_extensions")) {
                loadActivatedPersonExtensions(newDocument);
            } else if(AppScripts.appScriptsEnabled() && changeDocId.equalsIgnoreCase("appscripts")) {
                AppScripts.getInstance().setSources(newDocument);
            } else if (newDocument == null || newDocument.get("fp_type") == null) { // has to be last but one
                PrireRoLog.i(TAG,"At special case handling: doc without fp_type: " + changeDocId);
            } else {
                // fp_type must be a String here, because the value is cast before it is looked up.
                PrireRoApi.FpType fpType = PrireRoApi.FpType.fromString((String) newDocument.get("fp_type"));

                // Flushing the pool excludes all the other fp_type handling below.
                if (fpType == PrireRoApi.FpType.FlushWebViewPool) {
                    PrireRoLog.v(TAG, "Flushing webview pool");
                    WebViewPool.getInstance().flush();
                }
                // Update notifications?
                else {
                    // A document of any fp_type that has a local_notification field also triggers
                    // a reload.
                    boolean hasLocalNotification = newDocument.get("local_notification") != null;
                    if (fpType == PrireRoApi.FpType.LocalNotification || hasLocalNotification) {
                        updateNotifications();
                    }

                    // Update the cached navs
                    if (fpType == PrireRoApi.FpType.NavDocument) {
                        // The app's nav map is changed in place, and any earlier entry for this
                        // document id is replaced.
                        Map<String, Map<String, Object>> allCachedNavs = mApp.getAllNavs();
                        allCachedNavs.put(changeDocId, newDocument);
                    }

                    // TODO: refactor into helper class for picking mapper depending on type and move all of this
                    //       into AppReloadIntent
                    if (fpType == PrireRoApi.FpType.PersonPhoto) {
                        // Example: for a document with id "p1" the URI is the event's local
                        // database URL followed by "/p1/photo". That entry is evicted from the
                        // ImageLoader memory cache, so the stale bitmap is not reused.
                        String personPhotoFile = changeDocId + "/" + "photo";
                        String personPhotoUri = PrireRoApi.getEventLocalDatabaseUrl(activeEvent) + "/" + personPhotoFile;

                        MemoryCacheUtils.removeFromCache(personPhotoUri, ImageLoader.getInstance().getMemoryCache());
                    }

                    if (fpType == PrireRoApi.FpType.Person) {
                        // Only the activated person's own document counts. If currentPerson is
                        // null, equalsIgnoreCase returns false.
                        if (changeDocId.equalsIgnoreCase(currentPerson)) {
                            // update current activated person and reload activatedperson
                            Map<String, Object> activatedPerson = activeEvent.getActivatedPerson();
                            // putAll merges the new fields into the existing map, so keys that
                            // were removed from the new document keep their old values.
                            activatedPerson.putAll(newDocument);
                            activeEvent.setActivatedPerson(activatedPerson);

                            broadcastManager.sendBroadcast(new AppReloadIntent("activatedperson_updated"));
                        }
                    }

                    // Example: with currentPerson "p1", a change to "p1-photo" also sends
                    // "activatedperson_updated", whatever its fp_type.
                    if (changeDocId.equalsIgnoreCase(currentPerson + "-photo")) {
                        broadcastManager.sendBroadcast(new AppReloadIntent("activatedperson_updated"));
                    }
                }
            }
        }
    }

    /**
     * Exposes the settings document to rendering and app scripts, on a change and at start.
     */
    public static void loadSettings(Map<String, Object> newDocument) {
        // Strips the document metadata keys from the caller's map in place, before it is exposed.
        newDocument.remove("_id");
        newDocument.remove("fp_owner");
        newDocument.remove("_rev");

        RenderValues.addGlobalMapping("settings", newDocument);
        AsSettings.setProperties(newDocument);
    }

    /**
     * Loads the activated person's extensions and follows their reload triggers, on a change and
     * at start.
     */
    public static void loadActivatedPersonExtensions(Map<String, Object> newDocument) {
        // Converts the raw document with Jackson. The helper then receives its ds values.
        ActivatedPersonExtensions ape = ObjectMapperFactory.getObjectMapper().convertValue(newDocument, ActivatedPersonExtensions.class);

        // Existing listeners are cleared before new ones are registered, so listeners from the
        // previous document do not pile up.
        ActivatedPersonExtensionsHelper.clearListeners();
        ActivatedPersonExtensionsHelper.updateActivatedPersonExtensionsAndRegisterListeners(ape.getDsValues());
    }

    /**
     * Does nothing when there is no config document or no notification service from the
     * ServiceManager.
     */
    protected void updateNotifications() {
        ConfigDocument cfg = mApp.getActiveEvent().getConfigDoc();
        if (cfg != null) {
            // Reload local notifications
            NotificationService service = mServiceManager.getNotificationService();
            if (service != null) {
                service.reloadLocalNotifications(cfg);
            }
        }
    }

    protected void startTimers() {
        // Pending timer messages are removed first, so calling start again does not queue a second
        // copy of each timer.
        stopTimers();

        // The first broadcast of each timer comes after one full period, not at start.
        mTimerHandler.sendEmptyMessageDelayed(ONE_MIN_TIMER_MSG, TimeUnit.MINUTES.toMillis(1));
        mTimerHandler.sendEmptyMessageDelayed(THREE_MIN_TIMER_MSG, TimeUnit.MINUTES.toMillis(3));
        mTimerHandler.sendEmptyMessageDelayed(FIVE_MIN_TIMER_MSG, TimeUnit.MINUTES.toMillis(5));
    }

    protected void stopTimers() {
        mTimerHandler.removeMessages(ONE_MIN_TIMER_MSG);
        mTimerHandler.removeMessages(THREE_MIN_TIMER_MSG);
        mTimerHandler.removeMessages(FIVE_MIN_TIMER_MSG);
    }

    /**
     * Static nested class, so it holds no reference to ChangesFeed. Each handled message re-posts
     * itself, and the timer keeps repeating until stopTimers removes the pending message.
     */
    static class TimerHandler extends Handler {

        private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mApp);

        @Override
        public void handleMessage(Message msg) {
            // Message codes other than the three timers are ignored.
            switch (msg.what) {
                case ONE_MIN_TIMER_MSG: {
                    broadcastManager.sendBroadcast(new AppReloadIntent("1min_timer"));
                    sendEmptyMessageDelayed(ONE_MIN_TIMER_MSG, TimeUnit.MINUTES.toMillis(1));
                    break;
                }
                case THREE_MIN_TIMER_MSG: {
                    broadcastManager.sendBroadcast(new AppReloadIntent("3min_timer"));
                    sendEmptyMessageDelayed(THREE_MIN_TIMER_MSG, TimeUnit.MINUTES.toMillis(3));
                    break;
                }
                case FIVE_MIN_TIMER_MSG: {
                    broadcastManager.sendBroadcast(new AppReloadIntent("5min_timer"));
                    sendEmptyMessageDelayed(FIVE_MIN_TIMER_MSG, TimeUnit.MINUTES.toMillis(5));
                    break;
                }
            }
        }

    }
}
