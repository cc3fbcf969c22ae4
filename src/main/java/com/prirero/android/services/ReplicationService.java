/*
 * Runs the active event's local database replications as a bound Android service. Callers reach it
 * through LocalBinder and send START, FLUSH, RELOAD or STOP messages to ReplicationHandler, so
 * settings loading, replicator creation and rescheduling all happen on one HandlerThread. Settings
 * come from the "replsettings" document of the event's device database. Each stream type gets a
 * Couchbase Lite Replication, kept in mReplicators and re-run after a randomized repeat interval.
 * ReplicatorsStatus attaches one change listener to every replicator and hands each change to a
 * single-thread executor, which retries early errors and reports progress, sync status and
 * completion to the static listener map. onDestroy queues STOP, which cancels pending work and
 * shuts down both threads.
 */
package com.prirero.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.WorkerThread;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Manager;
import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.ReplSettings;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.ReplicationData;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ReplicationService extends Service {
    protected static final String                    TAG        = ReplicationService.class.getSimpleName();
    protected static final PrireRoApplication         mApp       = PrireRoApplication.getInstance();
    /**
     * Listeners are keyed by an id the caller chooses, and registering an existing id replaces the
     * earlier listener. The map is static, so every instance of the service shares it, and it is
     * read on the notifier thread while callers add or remove entries.
     */
    protected static final ConcurrentHashMap<String, ReplicatorsStatusListener> mListeners = new ConcurrentHashMap<>();
    protected final        IBinder                   mBinder    = new LocalBinder();
    protected              ObjectMapper              mMapper;
    protected              HandlerThread             mHandlerThread;
    /**
     * Set to null by the STOP case. Code that runs off the handler thread copies it to a local and
     * checks for null before posting.
     */
    protected              ReplicationHandler        mHandler;
    /**
     * Node database URL and node db uuid seen at the last settings reload. The next reload
     * compares against them to decide whether to flush.
     */
    protected              String                    mRemoteDatabase;
    protected              String                    mNodeDbUuid;
    /**
     * Null until the first successful load. FLUSH does nothing while it is null, and scheduling
     * reads the repeat interval from it.
     */
    protected              ReplSettings              mReplSettings;
    /**
     * At most one replicator per stream type. A value may be null after stopAndRemoveReplicator,
     * or when a stream's ReplicationData was invalid. The map is wrapped as synchronized because
     * the notifier executor and callers of getReplicators read it while the handler thread writes
     * it.
     */
    protected              Map<ReplStreamType, Replication>     mReplicators = Collections.synchronizedMap(new HashMap<ReplStreamType, Replication>());
    protected              ReplicatorsStatus         mReplicatorsStatus;
    protected              ConnectivityManager connectivityManager;
    /**
     * Serializes all replication change callbacks on one thread. STOP shuts it down, and after
     * that changes are only logged.
     */
    private                ExecutorService replicationStateChangedNotifierExecutor;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMapper = ObjectMapperFactory.getObjectMapper();
        // Every handler message runs on this one thread, so the handler cases never run
        // concurrently with each other.
        mHandlerThread = new HandlerThread("ReplicationHandler", Thread.MAX_PRIORITY);
        mHandlerThread.start();
        mHandler = new ReplicationHandler(mHandlerThread.getLooper());
        mReplicatorsStatus = new ReplicatorsStatus();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        replicationStateChangedNotifierExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Not sticky, so if the process is killed the system does not recreate the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // STOP is queued behind any messages already pending rather than run immediately. The
        // handler thread is quit later, by the STOP case, after onDestroy has returned.
        Message stopMsg = Message.obtain(mHandler, Action.STOP.value);
        mHandler.sendMessage(stopMsg);
        super.onDestroy();
    }

    public void startReplication() {
        // START reloads settings and then flushes all streams, all on the handler thread.
        Message startMsg = mHandler.obtainMessage(Action.START.value);
        startMsg.sendToTarget();
    }

    public boolean reloadReplicationSettings() {
        // Returns false when the message could not be queued, which Handler.sendEmptyMessage does
        // once its looper is quitting.
        return mHandler.sendEmptyMessage(Action.RELOAD.value);
    }

    public boolean flushReplications() {
        return mHandler.sendEmptyMessage(Action.FLUSH.value);
    }

    /**
     * Flushes only the stream ids given. Each id is looked up with ReplStreamType.from, and
     * unknown ids are dropped. A null list sends an empty bundle, which flushes the default set
     * just as the no-argument overload does.
     */
    public void flushReplications(List<String> ids) {
        Message flushMsg = mHandler.obtainMessage(Action.FLUSH.value);
        Bundle bndl = new Bundle();

        if (ids != null) {
            bndl.putStringArray("ids", ids.toArray(new String[ids.size()]));
        }

        flushMsg.setData(bndl);
        flushMsg.sendToTarget();
    }

    public ReplSettings getReplicationSettings() {
        return mReplSettings;
    }

    public Map<ReplStreamType, Replication> getReplicators() {
        return mReplicators;
    }

    public ReplicatorsStatus getReplicatorsStatus() {
        return mReplicatorsStatus;
    }

    /**
     * Runs on the handler thread. It reads the settings document, and on every load after the
     * first it compares the new settings with the current ones. If the replication type, target
     * URL, node db uuid, sync mode or any bulk option changed, it queues a full flush.
     */
    protected void loadReplSettings() {
        boolean bulkHasChanged = false;
        if (mApp.getActiveEvent() != null) {
            try {
                PrireRoDatabase eventDatabase = mApp.getActiveEvent().getDeviceDatabase();
                // Opens the event's local database on demand and caches it on the event. With no
                // device server it returns silently, leaving the settings unchanged.
                if (eventDatabase == null) {
                    if (mApp.getDeviceServer() == null) {
                        return;
                    }

                    String eventDatabaseName = PrireRoApi.getEventLocalDatabaseName(mApp.getActiveEvent());
                    try {
                        eventDatabase = mApp.getDeviceServer().openDatabase(eventDatabaseName, true);
                        mApp.getActiveEvent().setDeviceDatabase(eventDatabase);
                    } catch (DatabaseAccessException e) {
                        throw new LocalDbTask.LocalDbException(1481, "general.operation_failed", e);
                    }
                }

                ReplSettings settings = eventDatabase.get(ReplSettings.class, "replsettings");
                // The first load stores the settings without any comparison and without recording
                // mRemoteDatabase or mNodeDbUuid.
                if (mReplSettings == null) {
                    mReplSettings = settings;
                } else {
                    boolean replTypeChanged = !mReplSettings.getType().equals(settings.getType());
                    boolean rcouchSyncChanged = mReplSettings.isRcouchSyncEnabled() != settings.isRcouchSyncEnabled();
                    // Switching sync mode stops the replicators of the mode being left and leaves
                    // null entries under their keys. The FLUSH queued below then starts the
                    // streams of the new mode, because FLUSH skips the streams that do not belong
                    // to the current mode.
                    if (rcouchSyncChanged) {
                        if (settings.isRcouchSyncEnabled()) {
                            stopAndRemoveReplicator(ReplStreamType.GLOBAL, mReplicators.get(ReplStreamType.GLOBAL));
                            stopAndRemoveReplicator(ReplStreamType.PERSONAL, mReplicators.get(ReplStreamType.PERSONAL));
                        } else {
                            stopAndRemoveReplicator(ReplStreamType.SYNCSTREAM, mReplicators.get(ReplStreamType.SYNCSTREAM));
                        }
                        mApp.getActiveEvent().setRcouchSyncEnabled(settings.isRcouchSyncEnabled());
                    }

                    PrireRoEvent ev = mApp.getActiveEvent();
                    String newNodeDatabaseUrl = PrireRoApi.getNodeDatabaseUrl(ev);

                    // mRemoteDatabase is first assigned here, so on the first reload after the
                    // initial load it is still null and the target counts as changed.
                    boolean replTargetChanged = !newNodeDatabaseUrl.equals(mRemoteDatabase);
                    mRemoteDatabase = newNodeDatabaseUrl;

                    boolean nodeDbUuidChanged = !Objects.equal(ev.getNodeDbUuid(), mNodeDbUuid);
                    mNodeDbUuid = ev.getNodeDbUuid();

                    // Objects.equal treats two nulls as equal, so options missing from both
                    // settings documents do not count as a change.
                    if (!Objects.equal(mReplSettings.isBulkGet(), settings.isBulkGet()) ||
                            !Objects.equal(mReplSettings.isIgnoreRemoved(), settings.isIgnoreRemoved()) ||
                            !Objects.equal(mReplSettings.getBatchSize(), settings.getBatchSize())) {
                        bulkHasChanged = true;
                    }

                    if (replTypeChanged || replTargetChanged || nodeDbUuidChanged || rcouchSyncChanged || bulkHasChanged) {
                        // This only queues a FLUSH message. Because this code runs on the handler
                        // thread, the flush is handled after this method returns, and by then
                        // mReplSettings already holds the new settings assigned below.
                        flushReplications();
                    }

                    mReplSettings = settings;
                }
            } catch (IOException e) {
                PrireRoLog.w(TAG, "Failed to load replication settings", e);
            }
        }
    }

    /**
     * ON_DEMAND runs only when an active event exists and has completed its initial load.
     * Otherwise nothing is replicated or scheduled for that stream, and it waits for the next
     * FLUSH.
     */
    protected void runReplication(ReplStreamType replStream, Action action) {
        if (replStream != ReplStreamType.ON_DEMAND) {
            performSafeReplication(replStream, action);
        } else {
            if (mApp.getActiveEvent() != null) {
                if (mApp.getActiveEvent().isInitialLoadCompleted()) {
                    performOnDemandReplication(replStream, action);
                }
            }
        }
    }

    protected void performSafeReplication(ReplStreamType replStream, Action action) {
        performSafeReplication(replStream, null, action);
    }


    /**
     * Any pending timer or retry for this stream is removed first, so it cannot fire on top of
     * this run. The next run is scheduled only after a successful start. Any exception, including
     * one thrown by scheduling, drops the schedule and queues a single REPLICATE retry after 2
     * seconds instead.
     */
    protected void performSafeReplication(ReplStreamType replStream, Set<String> docsToReplicate, Action action) {
        if (replStream == null || replStream == ReplStreamType.UNKNOWN) {
            PrireRoLog.e(TAG, "Unsupported ReplStreamType: " + replStream + ", skipping...");
            return;
        }

        try {
            unscheduleNextReplication(replStream);
            performReplication(replStream, docsToReplicate);
            scheduleNextReplication(replStream);
        } catch (Exception e) {
            String actionName = action != null ? action.name() : "Replication";
            PrireRoLog.w(TAG, actionName + " failed on Replication's stream type: " + replStream + " , retrying replication in 2 seconds", e);
            // retry the failed stream after a 2 second delay
            Message reTryReplicationMsg = Message.obtain(mHandler, Action.REPLICATE.value, replStream);
            // The message's obj is the enum constant. removeMessages matches obj by reference,
            // which works because enum constants are singletons, so unscheduleNextReplication also
            // cancels this retry.
            mHandler.sendMessageDelayed(reTryReplicationMsg, TimeUnit.SECONDS.toMillis(2));
        }
    }

    /**
     * Does nothing unless the config document enables on-demand replication. When enabled, it
     * loads the list of document ids asynchronously and only then runs the replication. Nothing is
     * unscheduled or scheduled until the callback's runnable reaches the handler.
     */
    private void performOnDemandReplication(final ReplStreamType replStream, final Action action) {
        ConfigDocument configDoc = mApp.getActiveEvent().getConfigDoc();
        if (configDoc != null && configDoc.isOnDemandReplicationEnabled()) {
            configDoc.getOnDemandReplicationSourceLoader().loadSource(new SourceConsumer() {
                @Override
                public void onSourceLoaded(List<Map<String, Object>> docsToReplicateData) {
                    // Each source row contributes its "key" value as a document id. Rows without a
                    // key are skipped, and duplicates collapse in the set.
                    final Set<String> docsToReplicate = new HashSet<>();
                    for (Map<String, Object> map : docsToReplicateData) {
                        String docId = (String) map.get("key");
                        if (docId != null) {
                            docsToReplicate.add(docId);
                        }
                    }

                    // The loader calls back on another thread, so the replication is handed to the
                    // handler thread; a service stopped meanwhile has no handler and skips it.
                    Handler handler = mHandler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                performSafeReplication(replStream, docsToReplicate, action);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Reuses the stream's existing replicator if it is healthy, otherwise stops it and creates a
     * new one. For example, a one-shot replicator that has finished is no longer running, so it is
     * restarted. A continuous replicator that is IDLE with no error counts as running and is left
     * alone.
     */
    protected void performReplication(ReplStreamType replStream, Set<String> docsToReplicate) throws Exception {
        Replication repl = mReplicators.get(replStream);
        boolean restartRequired = false;
        if (repl != null) {
            // A replicator counts as running only if it is running, has no last error, and is
            // ACTIVE, or is IDLE while continuous.
            boolean replicationRunning = repl.isRunning() && repl.getLastError() == null &&
                    (repl.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE ||
                            (repl.isContinuous() && repl.getStatus() == Replication.ReplicationStatus.REPLICATION_IDLE));

            // A continuous replicator must be replaced once the settings type is no longer
            // continuous, even while it is healthy, so that the repeated schedule takes over.
            boolean switchFromContToRepeatedRequired =
                    repl.isContinuous() && !ReplicationData.ReplicationType.fromString(mReplSettings.getType()).isContinuous();

            restartRequired = !replicationRunning || switchFromContToRepeatedRequired;
            if (restartRequired) {
                // The old replicator is stopped before the new one replaces it under the same key.
                repl.stop();
            }
        }

        if (repl == null || restartRequired) {
            Replication replicator;
            if (replStream != ReplStreamType.ON_DEMAND) {
                replicator = startReplication(replStream);
            } else {
                replicator = startOnDemandReplication(replStream, docsToReplicate);
            }
            // The replicator may be null when its ReplicationData is invalid. In that case
            // addReplicator stores null and setUpChangeListener adds no listener.
            addReplicator(replStream, replicator);
        }
    }

    protected void scheduleNextReplication(ReplStreamType docType) {
        // nextInt requires a positive repeat interval and returns 0 up to interval-1. The delay is
        // therefore between one and two intervals. For example, an interval of 60 draws 0..59,
        // giving a delay of 60 to 119 seconds, which spreads out the runs of different streams.
        int randomInterval = new Random().nextInt(mReplSettings.getRepeatInterval());
        long nextReplDelay = TimeUnit.SECONDS.toMillis(mReplSettings.getRepeatInterval() + randomInterval);
        Message msg = Message.obtain(mHandler, Action.REPLICATE.value, docType);
        mHandler.sendMessageDelayed(msg, nextReplDelay);
    }

    protected void unscheduleNextReplication(ReplStreamType type) {
        // Removes only REPLICATE messages whose obj is this stream type; other streams keep their
        // timers.
        mHandler.removeMessages(Action.REPLICATE.value, type);
    }

    /**
     * Starts a one-shot replication for the given document ids on the caller's thread. The result
     * is not stored in mReplicators and gets no change listener, so it does not affect the summary
     * or the status callbacks. Returns null for a null or empty set, when there is no active
     * event, or when the data is invalid.
     */
    public Replication startDocsReplication(Set<String> docsToReplicate) throws CouchbaseLiteException {
        Replication replication = null;
        if (docsToReplicate != null && !docsToReplicate.isEmpty() && mApp.getActiveEvent() != null) {
            ReplicationData oneShotReplData = ReplicationData.forDocIds(mReplSettings, docsToReplicate, mApp.getActiveEvent());
            replication = startReplication(oneShotReplData, null);
        }
        return replication;
    }

    protected Replication startOnDemandReplication(ReplStreamType replStream, Set<String> docsToReplicate) throws Exception {
        ReplicationData replData = ReplicationData.forStreamTypeAndDocIds(mReplSettings, replStream, docsToReplicate, mApp.getActiveEvent());
        return startReplication(replData, replStream);
    }


    protected Replication startReplication(ReplStreamType replStream) throws Exception {
        ReplicationData replData = ReplicationData.forStreamType(mReplSettings, replStream, mApp.getActiveEvent());
        return startReplication(replData, replStream);
    }

    /**
     * Returns null when the data is invalid and never starts anything in that case. Otherwise the
     * ReplicationData is converted by Jackson into the property map that Manager.getReplicator
     * takes, the auth headers are set, and the replicator is started. The replStream parameter is
     * not used here.
     */
    private Replication startReplication(ReplicationData replData, ReplStreamType replStream) throws CouchbaseLiteException {
        Replication replicator;
        if (!replData.isValid()) {
            replicator = null;
        } else {
            Map<String, Object> replParams = mMapper.convertValue(replData, Map.class);
            Manager couchManager = mApp.getCouchbaseManager();
            replicator = couchManager.getReplicator(replParams);
            replicator.setHeaders(getAuthHeaders());
            replicator.start();
        }
        return replicator;
    }

    /**
     * Each header is added only when its source value is non-null, apart from X-Auth-Key, which is
     * added whenever an event is active.
     */
    private Map<String, Object> getAuthHeaders() {
        Map<String, Object> headers = new HashMap<>();

        if (mApp.getActiveEvent() != null) {
            headers.put("X-Auth-Key", mApp.getActiveEvent().getAuthKey());
        }

        if (mApp.getUserAgent() != null) {
            headers.put("User-Agent", mApp.getUserAgent());
        }

        if (mApp.getEventXPrireRoId() != null) {
            headers.put("X-PrireRo-ID", mApp.getEventXPrireRoId());
        }

        return headers;
    }

    private void addReplicator(ReplStreamType replStream, Replication replicator) {
        // put replaces any previous replicator for the stream; performReplication has already
        // stopped that one.
        mReplicators.put(replStream, replicator);
        mReplicatorsStatus.setUpChangeListener(replStream, replicator);
    }

    /**
     * The key is kept with a null value rather than removed. Readers of mReplicators skip null
     * entries.
     */
    private void stopAndRemoveReplicator(ReplStreamType type, Replication repl) {
        if (repl != null) {
            repl.stop();
        }
        mReplicators.put(type, null);
    }

    /**
     * Each value is used as the what code of a handler Message.
     */
    public enum Action {

        FLUSH(1), RELOAD(2), REPLICATE(3), START(4), STOP(5);

        public int value;

        Action(int val) {
            value = val;
        }

        /**
         * Returns null for a code that matches no action.
         */
        public static Action from(int val) {
            for (Action action : Action.values()) {
                if (action.value == val) {
                    return action;
                }
            }

            return null;
        }
    }

    protected class ReplicationHandler extends Handler {
        public ReplicationHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            final Action action = Action.from(msg.what);
            switch (action) {
                case START: {
                    // loadReplSettings may already have queued a FLUSH. Removing pending FLUSH
                    // messages before queuing one ensures a single flush follows START.
                    loadReplSettings();
                    removeMessages(Action.FLUSH.value);
                    flushReplications();
                    break;
                }
                case STOP: {
                    // Cancels every pending message and posted runnable, including the scheduled
                    // REPLICATE timers and retries. Nulling mHandler makes the asynchronous
                    // callbacks skip their posts from now on.
                    removeCallbacksAndMessages(null);
                    mHandler = null;
                    for (Replication replicator : mReplicators.values()) {
                        if (replicator != null) {
                            try {
                                replicator.stop();
                            } catch (IllegalStateException e) {
                                PrireRoLog.w("Unable to stop replicator. Was event switched or removed?", e);
                            }
                        }
                    }

                    // Shutting down the notifier executor stops it from taking new change events,
                    // which are then only logged by the listener.
                    replicationStateChangedNotifierExecutor.shutdown();
                    mReplicators.clear();
                    mHandlerThread.quit();
                    mHandlerThread = null;
                    break;
                }
                case FLUSH: {
                    // Nothing is flushed until settings have loaded. The no-argument
                    // flushReplications sends no bundle, and getData then returns an empty one, so
                    // replIds is null and the default stream list is used.
                    if (mReplSettings != null) {
                        String[] replIds = msg.getData().getStringArray("ids");
                        List<ReplStreamType> streamTypesToFlush;
                        if (replIds == null || replIds.length == 0) {
                            if (mReplSettings.isRcouchSyncEnabled()) {
                                streamTypesToFlush = Arrays.asList(ReplStreamType.SYNCSTREAM, ReplStreamType.UPSTREAM, ReplStreamType.ON_DEMAND);
                            } else {
                                streamTypesToFlush = Arrays.asList(ReplStreamType.GLOBAL, ReplStreamType.PERSONAL, ReplStreamType.UPSTREAM, ReplStreamType.ON_DEMAND);
                            }
                        } else {
                            streamTypesToFlush = new ArrayList<>();
                            for (String id : replIds) {
                                ReplStreamType type = ReplStreamType.from(id);
                                if (type != ReplStreamType.UNKNOWN) {
                                    streamTypesToFlush.add(type);
                                }
                            }
                        }

                        // Streams that belong to the other sync mode are skipped even if requested
                        // explicitly. For example, with rcouch sync enabled, a request for GLOBAL
                        // and UPSTREAM runs only UPSTREAM.
                        for (ReplStreamType type : streamTypesToFlush) {
                            if (
                                    (mReplSettings.isRcouchSyncEnabled() && (type.equals(ReplStreamType.GLOBAL) || type.equals(ReplStreamType.PERSONAL))) ||
                                            (!mReplSettings.isRcouchSyncEnabled() && (type.equals(ReplStreamType.SYNCSTREAM)))
                                    ) {
                                continue;
                            }
                            runReplication(type, action);
                        }
                    }
                    break;
                }
                case REPLICATE: {
                    // Timers and retries carry the stream type as the message obj.
                    ReplStreamType docType = (ReplStreamType) msg.obj;
                    runReplication(docType, Action.REPLICATE);
                    break;
                }
                case RELOAD:
                    loadReplSettings();
                    break;
            }
        }
    }

    /**
     * Tracks the combined state of all stored replicators and reports it to the listeners. All of
     * its callback work runs on the notifier executor.
     */
    public class ReplicatorsStatus {

        protected final String TAG = ReplicatorsStatus.class.getSimpleName();

        /**
         * Starts as ACTIVE, so the first computed summary with any other status triggers
         * onEventSyncStatusChanged.
         */
        protected EventSyncStatus currentEventSyncStatus         = EventSyncStatus.REPLICATION_ACTIVE;
        /**
         * Holds the last recorded error per stream. It is the baseline for deciding whether a
         * later error is persistent, and it is touched only on the notifier thread.
         */
        protected Map<ReplStreamType, ErrorReplicationData> lastReplicationErrors = new HashMap<>();
        /**
         * A single listener is shared by all replicators. The stream is found from the replication's
         * direction and filter, and the real work runs on the single notifier thread, which keeps
         * lastReplicationErrors single-threaded.
         */
        private final Replication.ChangeListener changeListener = new Replication.ChangeListener() {

            @Override
            public void changed(Replication.ChangeEvent singleReplicationWithChangedState) {
                final Replication replication = singleReplicationWithChangedState.getSource();
                // A push replication is UPSTREAM. A pull without a filter is ON_DEMAND. Otherwise
                // the filter name, minus its "prirero/" prefix, is looked up with
                // ReplStreamType.from, so a filter "prirero/x" is looked up as "x".
                final ReplStreamType type = !replication.isPull() ? ReplStreamType.UPSTREAM : replication.getFilter() == null
                        ? ReplStreamType.ON_DEMAND : ReplStreamType.from(replication.getFilter().replace("prirero/", ""));

                if (!replicationStateChangedNotifierExecutor.isShutdown()) {
                    replicationStateChangedNotifierExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            final ErrorReplicationData errorReplData = ErrorReplicationData.from(replication);
                            ErrorReplicationData lastErrorReplData = lastReplicationErrors.get(type);

                            // Errors get special handling only while the device is online and the
                            // initial replication is not yet complete. Offline errors and errors
                            // after the initial replication are treated as ordinary status
                            // changes.
                            if (errorReplData.hasError() && NetworkHelper.isOnline() && !mApp.getActiveEvent().isInitialReplicationCompleted()) {
                                if (!errorReplData.isPersistentError(lastErrorReplData)) {
                                    // The baseline is replaced only when there is none yet, or
                                    // when the new error has fewer documents left and some were
                                    // loaded. Replacing it resets the 3-minute window used by
                                    // isPersistentError.
                                    if (errorReplData.hasLessDocToReplicate(lastErrorReplData)) {
                                        lastReplicationErrors.put(type, errorReplData);
                                    }
                                    // Retried on the handler thread, unless the service has
                                    // stopped.
                                    Handler handler = mHandler;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs through performSafeReplication, so the
                                                // stream's timer is reset and the stream restarts if
                                                // it is no longer running.
                                                performSafeReplication(type, Action.FLUSH);
                                            }
                                        });
                                    }
                                } else {
                                    // A persistent error is reported to the listeners instead of
                                    // being retried again.
                                    for (ReplicatorsStatusListener listener : mListeners.values()) {
                                        listener.onPersistentReplicationError(errorReplData.error, type);
                                    }
                                }
                            } else {
                                if (errorReplData.anyDocLoaded) {
                                    // Once documents have loaded without the error branch
                                    // applying, the stream's error baseline is cleared.
                                    lastReplicationErrors.remove(type);
                                }
                                notifyReplicationRelatedListeners(type, replication);
                            }
                        }
                    });
                } else {
                    PrireRoLog.w(TAG, "Unable to notify replication state's change after service is down: " + type + ", state: " + replication.getStatus());
                }
            }
        };

        public void setUpChangeListener(ReplStreamType type, Replication replication) {
            // Null replicators, which come from invalid ReplicationData, get no listener.
            if (replication != null) {
                replication.addChangeListener(changeListener);
            }
        }

        @WorkerThread
        public void notifyReplicationRelatedListeners(ReplStreamType type, Replication replication) {
            for (ReplicatorsStatusListener listener : mListeners.values()) {
                listener.onSingleReplicationStatusChanged(type, replication);
            }

            ReplicationsSummary summary = getCurrentReplicationsSummary();

            if (currentEventSyncStatus != summary.eventSyncStatus) {
                currentEventSyncStatus = summary.eventSyncStatus;
                for (ReplicatorsStatusListener listener : mListeners.values()) {
                    listener.onEventSyncStatusChanged(currentEventSyncStatus);
                }
            }

            // True for IDLE, STOPPED and UNDEFINED, whose priority is at most STOPPED's, and false
            // for ACTIVE and OFFLINE.
            boolean replicationsFinished =
                    !currentEventSyncStatus.hasHigherPriority(EventSyncStatus.REPLICATION_STOPPED);

            // A continuous replication never becomes STOPPED, so OFFLINE with at least one
            // document replicated also counts as finished.
            boolean continuousReplicationsFinished =
                    summary.isContinuous && summary.replicatedDocs != 0 &&
                            currentEventSyncStatus == EventSyncStatus.REPLICATION_OFFLINE;

            // With no stored replicators both totals are 0, so the counts are equal and finishing
            // depends only on the status.
            if (summary.replicatedDocs == summary.totalDocs &&
                    (replicationsFinished || continuousReplicationsFinished)) {

                PrireRoEvent activeEvent = mApp.getActiveEvent();
                // The first completion must find the mandatory documents before the event is
                // marked done and saved. If one is missing, the error is logged, the event stays
                // incomplete, and onAllReplicationsFinished is not sent.
                if (!activeEvent.isInitialReplicationCompleted()) {
                    try {
                        validateMandatoryDocsExistence();
                        activeEvent.setInitialReplicationCompleted(true);
                        MeDocument.getMeDocument().saveMeDocument();
                        for (ReplicatorsStatusListener listener : mListeners.values()) {
                            listener.onAllReplicationsFinished();
                        }
                    } catch (IOException e) {
                        PrireRoLog.e(TAG, "Some mandatory docs are missing ", e);
                    }
                } else {
                    for (ReplicatorsStatusListener listener : mListeners.values()) {
                        listener.onAllReplicationsFinished();
                    }
                }
            }

            if (currentEventSyncStatus != EventSyncStatus.REPLICATION_OFFLINE) {
                for (ReplicatorsStatusListener listener : mListeners.values()) {
                    listener.onProgressChanged(summary.replicatedDocs, summary.totalDocs);
                }
            }
        }

        @WorkerThread
        public void validateMandatoryDocsExistence() throws IOException {
            PrireRoEvent event = mApp.getActiveEvent();

            PrireRoDatabase db = event.getDeviceDatabase();

            // try to load each of these docs.
            // If there's no doc by given id then exception will be thrown and the validation will finish
            // indicating that some of them is missing
            db.get(ConfigDocument.class, "config");
            db.get(NavDocument.class,"nav_spotman");
            db.get(Map.class,"i18n");


            // The home navigation document id depends on whether the event manifest has a home
            // blocks config.
            if (event.getManifest() == null || event.getManifest().getHomeBlocksConfig() == null) {
                db.get(NavDocument.class,"nav_home1");
            } else {
                db.get(NavDocument.class,"nav_home");
            }
        }

        public synchronized void addListener(String listenerId, ReplicatorsStatusListener listener) {
            mListeners.put(listenerId, listener);
        }

        public EventSyncStatus getCurrentEventSyncStatus() {
            return currentEventSyncStatus;
        }

        public Map<ReplStreamType, Replication> getReplicators() {
            return mReplicators;
        }

        public void removeListener(String listenerId) {
            mListeners.remove(listenerId);
        }

        /**
         * Adds up the change counts of all non-null replicators and picks the status with the
         * highest priority. Any replicator with a last error, or no active network, forces
         * OFFLINE. For example, GLOBAL ACTIVE and UPSTREAM IDLE give ACTIVE. OFFLINE has the top
         * priority, so no later replicator can replace it.
         */
        public ReplicationsSummary getCurrentReplicationsSummary() {
            int replicatedDocs = 0;
            int totalDocs = 0;
            boolean isContinuous = false;
            EventSyncStatus finalSyncStatus = EventSyncStatus.REPLICATION_IDLE;

            for (Replication replication : mReplicators.values()) {
                if (replication != null) {
                    replicatedDocs += replication.getCompletedChangesCount();
                    totalDocs += replication.getChangesCount();
                    isContinuous = isContinuous || replication.isContinuous();

                    EventSyncStatus replSyncStatus =
                            EventSyncStatus.from(replication.getStatus());

                    if (replSyncStatus.hasHigherPriority(finalSyncStatus)) {
                        finalSyncStatus = replSyncStatus;
                    }

                    if (replication.getLastError() != null) {
                        finalSyncStatus = EventSyncStatus.REPLICATION_OFFLINE;
                    }
                }
            }

            // isConnectedOrConnecting counts a network that is still connecting as online.
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnectedOrConnecting();

                if (!isConnected) {
                    finalSyncStatus = EventSyncStatus.REPLICATION_OFFLINE;
                }
            }

            return new ReplicationsSummary(
                    replicatedDocs,
                    totalDocs,
                    finalSyncStatus,
                    isContinuous
            );
        }
    }

    /**
     * Immutable snapshot returned by getCurrentReplicationsSummary: the summed document counts,
     * the combined status, and whether any replicator is continuous.
     */
    private static class ReplicationsSummary {
        private final int                   replicatedDocs;
        private final int                   totalDocs;
        private final EventSyncStatus       eventSyncStatus;
        private final boolean               isContinuous;

        private ReplicationsSummary(int replicatedDocs, int totalDocs,
                                    EventSyncStatus eventSyncStatus,
                                    boolean isContinuous) {
            this.replicatedDocs = replicatedDocs;
            this.totalDocs = totalDocs;
            this.eventSyncStatus = eventSyncStatus;
            this.isContinuous = isContinuous;
        }
    }

    private static class ErrorReplicationData {
        /**
         * Minimum gap between two identical errors before they count as persistent.
         */
        private static final long    PERSISTENT_ERROR_INTERVAL = TimeUnit.MINUTES.toMillis(3);
        public final Throwable error;
        private final        long    errorTimeSinceBoot;
        private final        int     docsToReplicate;
        public final boolean anyDocLoaded;

        private ErrorReplicationData(Throwable error, long errorTimeSinceBoot, int docsToReplicate, boolean anyChangesCompleted) {
            this.error = error;
            this.errorTimeSinceBoot = errorTimeSinceBoot;
            this.docsToReplicate = docsToReplicate;
            this.anyDocLoaded = anyChangesCompleted;
        }

        /**
         * Captures the replication's last error, the documents still pending (changes minus
         * completed), whether any change completed, and the current time on the monotonic clock
         * since boot.
         */
        public static ErrorReplicationData from(Replication replication) {
            final Throwable lastReplicationError = replication.getLastError();
            final int docsToReplicate = replication.getChangesCount() - replication.getCompletedChangesCount();
            final boolean hasCompletedChanges = replication.getCompletedChangesCount() != 0;
            final long nowSinceBoot = SystemClock.elapsedRealtime();

            return new ErrorReplicationData(
                    lastReplicationError,
                    nowSinceBoot,
                    docsToReplicate,
                    hasCompletedChanges
            );
        }

        public boolean isPersistentError(ErrorReplicationData oldError) {
            // Persistent means an earlier recorded error exists, both errors have equal stack
            // traces, and they are more than 3 minutes apart. In addition, the pending count has
            // not dropped and some documents have loaded. For example, an earlier error at 100000
            // ms and a new one at 290000 ms qualify, since 290000 > 180000 + 100000.
            return hasError() && oldError != null && oldError.hasError() &&
                    Arrays.equals(this.error.getStackTrace(), oldError.error.getStackTrace()) &&
                    this.errorTimeSinceBoot > PERSISTENT_ERROR_INTERVAL + oldError.errorTimeSinceBoot &&
                    this.docsToReplicate >= oldError.docsToReplicate &&
                    anyDocLoaded;
        }

        public boolean hasLessDocToReplicate(ErrorReplicationData lastErrorReplData) {
            // Because && binds tighter than ||, this reads as: no earlier error, or fewer pending
            // documents and some documents loaded.
            return lastErrorReplData == null || this.docsToReplicate < lastErrorReplData.docsToReplicate && anyDocLoaded;
        }

        public boolean hasError() {
            return error != null;
        }
    }

    public class LocalBinder extends Binder {
        public ReplicationService getService() {
            return ReplicationService.this;
        }
    }

    /**
     * Maps replication states to priorities, and getCurrentReplicationsSummary keeps the highest
     * one. UNDEFINED has priority -1, so it never wins over any other state.
     */
    public enum EventSyncStatus {
        REPLICATION_IDLE(Replication.ReplicationStatus.REPLICATION_IDLE, 0),
        REPLICATION_STOPPED(Replication.ReplicationStatus.REPLICATION_STOPPED, 1),
        REPLICATION_ACTIVE(Replication.ReplicationStatus.REPLICATION_ACTIVE, 2),
        REPLICATION_OFFLINE(Replication.ReplicationStatus.REPLICATION_OFFLINE, 3),
        UNDEFINED(null, -1);

        private final Replication.ReplicationStatus replicationStatus;
        private final int statusPriority;

        EventSyncStatus(Replication.ReplicationStatus replicationStatus, int statusPriority) {
            this.replicationStatus = replicationStatus;
            this.statusPriority = statusPriority;
        }

        public static EventSyncStatus from(Replication.ReplicationStatus replicationStatus) {
            // Matches by reference. A null status matches UNDEFINED, whose replication status is
            // null, and any unlisted status also falls back to UNDEFINED.
            for (EventSyncStatus status : values()) {
                if (status.replicationStatus == replicationStatus) {
                    return status;
                }
            }

            return UNDEFINED;
        }

        public Replication.ReplicationStatus getReplicationStatus() {
            return replicationStatus;
        }

        public boolean hasHigherPriority(EventSyncStatus that) {
            return this.statusPriority > that.statusPriority;
        }
    }
}
