/*
 * Jackson-bound holder of replication settings: each field takes its JSON key, and keys missing
 * from the JSON keep the field initializers, so the type stays "continuous" and the repeat
 * interval stays 60.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The event's "replsettings" document: replication type ("continuous" or "repeated"), rcouch
 * sync mode, pull options and the repeat interval in seconds.
 */
public class ReplSettings {

    @JsonProperty("type") protected String type = "continuous";
    @JsonProperty("rcouch_sync_enabled") protected boolean rcouchSyncEnabled;
    /**
     * These are boxed, so a missing key leaves null and the getters return it as is. The primitive
     * rcouchSyncEnabled instead reads false when its key is missing.
     */
    @JsonProperty("bulk_get") protected Boolean bulkGet;
    @JsonProperty("ignore_removed") protected Boolean ignoreRemoved;
    @JsonProperty("batch_size") protected Integer batchSize;
    @JsonProperty("repeat_interval") protected int repeatInterval = 60;

    public String getType() {
        return type;
    }

    public boolean isRcouchSyncEnabled() {
        return rcouchSyncEnabled;
    }

    public Boolean isBulkGet() {
        return bulkGet;
    }

    public Boolean isIgnoreRemoved() {
        return ignoreRemoved;
    }

    public Integer getBatchSize() {
        return batchSize;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }
}
