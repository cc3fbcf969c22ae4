/*
 * Keeps one process-wide manager that binds the notification, replication and beacons dispatcher
 * services and tracks whether the app's services are sleeping. wakeup binds the notification
 * service, starts and binds the replication service, and starts a self-rescheduling requery
 * message chain, while sleep unbinds and stops them and cancels that chain. Each ServiceConnection
 * stores the service reference it receives, then runs and clears the callbacks queued by
 * addServiceConnectedCallBack while that service was not yet bound. Calls that reach the bound
 * services either check for a null reference and the sleeping flag or require the caller to wait
 * for the connection.
 */
package com.prirero.android.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.replicator.Replication;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.SimpleDelayedAppReloadReceiver;
import com.prirero.android.listeners.BeaconsServiceCallBack;
import com.prirero.android.listeners.NotificationServiceCallBack;
import com.prirero.android.listeners.ReplicationServicesCallBack;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.ReplSettings;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.utils.ReloadTriggers;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Service manager responsible for starting or stopping services
 */
public class ServiceManager {

    /**
     * Tag for PrireRoLog entries from this class.
     */
    private static final String TAG = ServiceManager.class.getSimpleName();

    /**
     * Message code handled by DirectoryServiceQuerier; posted first by wakeup and then by the
     * handler itself.
     */
    public static final int ACTION_REQUERY_DS = 1;
    public static final int ACTION_RETRY_REPLICATION = 2;

    /**
     * Default requery delay of 5 minutes, i.e. 300000 ms, used by wakeup and when no active event
     * or config document is available.
     */
    public static final long REQUERY_DS_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ServiceManager mInstance;

    private final PrireRoApplication mApp;
    private final Context mContext;
    /**
     * Starts true and becomes false only in wakeup when an active event exists; the flush methods
     * and the requery handler do nothing while it is true.
     */
    private boolean mIsSleeping;

    /**
     * Set by loadConfigDocument when reload triggers are configured;
     * unregisterConfigDocUpdateReceiver unregisters whatever receiver this field holds.
     */
    protected BaseAppReloadReceiver configDocUpdateReceiver;
    protected NotificationService notificationService;
    private ReplicationService mReplicationService;
    private BeaconsDispatcherService mBeaconsDispatcher;

    /**
     * Only read and written through its accessors; nothing else in this class acts on it.
     */
    protected boolean mNewEventReplicating = false;

    protected ServiceConnection mNotificationServiceConnection = new NotificationServiceConnection();

    protected ServiceConnection mReplicationServiceConnection = new ReplicationServiceConnection();

    /**
     * Callbacks waiting for their service to connect; each set is run once and emptied in the
     * matching onServiceConnected, and a HashSet keeps only one copy of equal callbacks.
     */
    protected Set<ReplicationServicesCallBack> mReplicationServiceCallBacks = new HashSet<>();
    protected Set<NotificationServiceCallBack> mNotificationServiceCallBacks = new HashSet<>();
    protected Set<BeaconsServiceCallBack> mBeaconServiceCallBacks = new HashSet<>();

    private ServiceConnection mBeaconsDispatcherServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's LocalBinder, so the service has to run in this
            // process.
            mBeaconsDispatcher = ((BeaconsDispatcherService.LocalBinder) service).getService();

            for (BeaconsServiceCallBack callBack : mBeaconServiceCallBacks) {
                callBack.onServiceConnected();
            }

            // Emptied so each queued callback runs once; callers that arrive after the connection
            // are run directly by addServiceConnectedCallBack.
            mBeaconServiceCallBacks.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With the reference cleared, isBeaconsDispatcherStopped reports true.
            mBeaconsDispatcher = null;
        }
    };

    /**
     * Created with the manager, so it handles its messages on the looper of the thread that first
     * calls getInstance.
     */
    protected Handler directoryServiceQuerier = new DirectoryServiceQuerier();

    /**
     * Bindings are made on the application context rather than on an activity's context.
     */
    private ServiceManager() {
        this.mApp = PrireRoApplication.getInstance();
        this.mContext = mApp;
        this.mIsSleeping = true;
    }

    /**
     * Synchronized so two threads making the first call at once still get a single instance.
     */
    public static synchronized ServiceManager getInstance() {
        if (mInstance == null) {
            mInstance = new ServiceManager();
        }
        return mInstance;
    }

    /**
     * Runs the callback at once if the replication service is already bound, otherwise queues it
     * until ReplicationServiceConnection connects.
     */
    public void addServiceConnectedCallBack(ReplicationServicesCallBack callBack) {
        if (mReplicationService != null) {
            callBack.onServiceConnected();
        } else {
            mReplicationServiceCallBacks.add(callBack);
        }
    }

    public void addServiceConnectedCallBack(NotificationServiceCallBack callBack) {
        if (notificationService != null) {
            callBack.onServiceConnected();
        } else {
            mNotificationServiceCallBacks.add(callBack);
        }
    }

    public void addServiceConnectedCallBack(BeaconsServiceCallBack callBack) {
        if (mBeaconsDispatcher != null) {
            callBack.onServiceConnected();
        } else {
            mBeaconServiceCallBacks.add(callBack);
        }
    }

    public void flushReplications() {
        // Passes null ids through unchanged to ReplicationService.flushReplications.
        flushReplications(null, false);
    }

    public void flushReplications(boolean isPublic) {
        flushReplications(null, isPublic);
    }

    public void flushReplications(List<String> ids, boolean isPausePublish) {

        // isReplServiceDisconnected() is true while no ReplicationService is bound. This guard
        // therefore returns early while sleeping or while unbound, before mReplicationService is
        // dereferenced.
        if (mIsSleeping || isReplServiceDisconnected()) {
            PrireRoLog.e(TAG, "App's services are sleeping: unable to flush: " + ids);
            return;
        }

        mReplicationService.flushReplications(ids);
    }

    /**
     * Wraps the single stream id in a list, so flushing stream X sends [X.id] to the replication
     * service.
     */
    public void flushReplication(ReplStreamType replicationType) {

        if (mIsSleeping || isReplServiceDisconnected()) {
            PrireRoLog.e(TAG, "App's services are sleeping: unable to flush " + replicationType);
            return;
        }

        List<String> replicationTypeIds = new ArrayList<>();
        replicationTypeIds.add(replicationType.id);

        mReplicationService.flushReplications(replicationTypeIds);
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    /**
     * Dereferences the service without a check, so callers must call it only while
     * isReplServiceDisconnected() is false.
     */
    public ReplSettings getReplicationSettings() {
        return mReplicationService.getReplicationSettings();
    }

    public Replication startDocsReplication(Set<String> docsToReplicate)
            throws CouchbaseLiteException {
        // Same precondition as getReplicationSettings: the replication service must be bound.
        return mReplicationService.startDocsReplication(docsToReplicate);
    }

    public Map<ReplStreamType, Replication> getReplicators() {
        // Returns an immutable empty map while unbound, so callers can iterate the result without
        // a null check.
        return mReplicationService == null ? Collections.EMPTY_MAP : mReplicationService
                .getReplicators();
    }

    public ReplicationService.ReplicatorsStatus getReplicatorsStatus() {
        // Unlike getReplicators, this returns null while unbound.
        return mReplicationService == null ? null : mReplicationService.getReplicatorsStatus();
    }

    public boolean isSleeping() {
        return mIsSleeping;
    }

    /**
     * Load configuration document
     */
    public void loadConfigDocument(ConfigDocument config) {
        // Any exception, including one from an unbound notification service or from a missing
        // active event, is logged here and the remaining steps are skipped.
        try {

            if (config.isLocalNotificationsEnabled()) {
                // Reloads from the active event's config document rather than from the config
                // argument.
                getNotificationService()
                        .reloadLocalNotifications(mApp
                                .getActiveEvent()
                                .getConfigDoc());

                final ReloadTriggers reloadTriggers = config.getLocalNotificationsReloadTriggers();

                if (reloadTriggers != null) {
                    // Each call that reaches this line replaces the stored receiver with a new
                    // one.
                    configDocUpdateReceiver = new SimpleDelayedAppReloadReceiver() {
                        @Override
                        protected void onReloadTriggered() {
                            // The active event is read again when the trigger fires because it can
                            // be gone by then.
                            if (mApp.getActiveEvent() != null) {
                                getNotificationService().reloadLocalNotifications(
                                        mApp.getActiveEvent().getConfigDoc());
                            }
                        }
                    };
                    // LocalBroadcastManager delivers only in-process broadcasts whose actions
                    // match the reload triggers.
                    LocalBroadcastManager
                            .getInstance(mApp)
                            .registerReceiver(configDocUpdateReceiver,
                                              new AppReloadFilter(reloadTriggers));
                }
            }
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to load configuration document", e);
        }
    }

    public void unregisterConfigDocUpdateReceiver() {
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(configDocUpdateReceiver);
    }

    public void reloadReplicationSettings() {
        mReplicationService.reloadReplicationSettings();
    }

    /**
     * Does nothing if already asleep; the flag is set even when no active event exists, and only
     * then are the services left running.
     */
    public void sleep() {
        if (!mIsSleeping) {
            PrireRoLog.v(TAG, "Switching to sleep mode");
            mIsSleeping = true;

            if (mApp.getActiveEvent() != null) {
                stopReplicationService();
                stopNotifications();
                // Removing all pending messages ends the requery chain started by wakeup.
                directoryServiceQuerier.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Without an active event nothing happens and mIsSleeping keeps its value.
     */
    public void wakeup() {
        if (mApp.getActiveEvent() != null) {
            PrireRoLog.v(TAG, "Switching to wake-up mode");
            startNotifications();
            startReplicationService();
            // The first requery runs 5 minutes after wakeup, by which time mIsSleeping has been
            // set to false below.
            directoryServiceQuerier.sendEmptyMessageDelayed(ACTION_REQUERY_DS, REQUERY_DS_INTERVAL);
            mIsSleeping = false;
        }
    }

    public boolean isNewEventReplicating() {
        return mNewEventReplicating;
    }

    public void setNewEventReplicating(boolean mNewEventReplicating) {
        this.mNewEventReplicating = mNewEventReplicating;
    }

    /**
     * Called from ReplicationServiceConnection after mReplicationService has been assigned.
     */
    private void startReplication() {
        if (mApp.getActiveEvent() != null) {
            mReplicationService.startReplication();
        }
    }

    /**
     * Unbind failures are only logged. A dispatcher that is not bound (bind pending or already
     * stopped) has nothing to release.
     */
    public void stopBeaconsDispatcherService() {
        try {
            mContext.unbindService(mBeaconsDispatcherServiceConnection);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to unbind BeaconsDispatcherService", e);
        }
        // The dispatcher releases its resources and stops itself before the reference is dropped.
        if (mBeaconsDispatcher != null) {
            mBeaconsDispatcher.releaseResourcesAndStopSelf();
        }
        mBeaconsDispatcher = null;
    }

    private void startNotifications() {
        Intent intent = new Intent(mContext, NotificationService.class);
        mContext.bindService(intent, mNotificationServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void startReplicationService() {
        Intent replIntent = new Intent(mContext, ReplicationService.class);
        // The service is started as well as bound, so unbinding alone leaves it running;
        // stopReplicationService therefore also calls stopService.
        mContext.startService(replIntent);
        mContext.bindService(replIntent, mReplicationServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopNotifications() {
        try {
            mContext.unbindService(mNotificationServiceConnection);
        } catch (Exception e) {
            // already unbound
        }
    }

    private void stopReplicationService() {
        try {
            // Android's unbindService throws IllegalArgumentException for a connection that is not
            // bound, which the catch below absorbs.
            mContext.unbindService(mReplicationServiceConnection);
        } catch (Exception e) {
            // already unbound
        }
        // Runs even when unbinding failed, so a service that is started but not bound is still
        // stopped.
        mContext.stopService(new Intent(mContext, ReplicationService.class));
    }

    public void startChangesFeed() {
        ChangesFeed.getInstance().startChangesFeed();
    }

    public void stopChangesFeed() {
        ChangesFeed.getInstance().stopChangesFeed();
    }

    public void startBeaconsDispatcherService() {
        Intent intent = new Intent(mApp, BeaconsDispatcherService.class);
        // Same start-then-bind pattern as the replication service; stopBeaconsDispatcherService
        // unbinds and then asks the dispatcher to stop itself.
        mContext.startService(intent);
        mContext.bindService(intent, mBeaconsDispatcherServiceConnection,
                             Context.BIND_AUTO_CREATE);
    }

    public boolean isBeaconsDispatcherStarted() {
        // Also true while callbacks are still queued for the dispatcher's connection, before any
        // binder has arrived.
        return mBeaconsDispatcher != null || !mBeaconServiceCallBacks.isEmpty();
    }

    public boolean isBeaconsDispatcherStopped() {
        // Checks only the reference, so a bind that has not yet connected still counts as stopped.
        return mBeaconsDispatcher == null;
    }

    public BeaconsDispatcherService getBeaconsDispatcherService() {
        return mBeaconsDispatcher;
    }

    protected class ReplicationServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mReplicationService = ((ReplicationService.LocalBinder) service).getService();

            // Replication is started before the queued callbacks run, so they see it running
            // whenever an active event exists.
            startReplication();

            for (ReplicationServicesCallBack callBack : mReplicationServiceCallBacks) {
                callBack.onServiceConnected();
            }

            mReplicationServiceCallBacks.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mReplicationService = null;
        }
    }

    protected class NotificationServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            notificationService = ((NotificationService.LocalBinder) service).getService();
            for (NotificationServiceCallBack callback : mNotificationServiceCallBacks) {
                callback.onServiceConnected();
            }

            mNotificationServiceCallBacks.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            notificationService = null;
        }
    }


    /**
     * Used by both flush methods to refuse work before the replication service is bound.
     */
    public boolean isReplServiceDisconnected() {
        return mReplicationService == null;
    }

    /**
     * Handler that periodically reschedules the directory service requery
     */
    private final class DirectoryServiceQuerier extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Returning without posting a new message ends the chain; wakeup starts it again.
            if (mApp == null || mIsSleeping) {
                return;
            }

            switch (msg.what) {
                case ACTION_REQUERY_DS:
                    long interval;
                    // Uses the active event's configured interval, in seconds, when a config
                    // document exists: 120 seconds becomes 120000 ms.
                    if (mApp.getActiveEvent() != null && mApp.getActiveEvent().getConfigDoc()
                            != null) {
                        long intervalSeconds = mApp.getActiveEvent().getConfigDoc()
                                                   .getRequeryDsInterval();
                        interval = TimeUnit.SECONDS.toMillis(intervalSeconds);
                    } else {
                        interval = REQUERY_DS_INTERVAL;
                    }
                    // Each handled requery posts the next one, so the chain continues until sleep
                    // removes the pending message or mIsSleeping is seen here.
                    sendEmptyMessageDelayed(ACTION_REQUERY_DS, interval);
                    break;
            }
        }
    }
}
