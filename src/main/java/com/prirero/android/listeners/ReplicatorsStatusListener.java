package com.prirero.android.listeners;

import com.couchbase.lite.replicator.Replication;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.services.ReplicationService;

/**
 * Replication status callbacks, called from the replication service's notifier thread. Each
 * method does nothing unless overridden.
 */
public abstract class ReplicatorsStatusListener {

    /**
     * Runs on the notifier thread, so UI work must be posted to the main thread.
     */
    public void onSingleReplicationStatusChanged(ReplStreamType type, Replication replication) {
    }

    public void onEventSyncStatusChanged(ReplicationService.EventSyncStatus status) {
    }

    public void onAllReplicationsFinished() {
    }

    public void onProgressChanged(int replicatedDocs, int totalDocs) {
    }

    public void onPersistentReplicationError(Throwable error, ReplStreamType type) {
    }
}
