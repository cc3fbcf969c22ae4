package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Properties of one replication, in the form Manager.getReplicator(Map) reads once converted to a
 * map. Pulls go from the node's event DB into the local event DB, filtered on the node by
 * "prirero/global" (docs without fp_owner), "prirero/personal" or "prirero/syncstream" (with
 * query param "pid"); UPSTREAM pushes the local event DB into the node's incoming DB; doc id
 * replications pull just those docs once. The node DB's uuid keeps checkpoints apart per node DB.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ReplicationData {

    @JsonProperty("source") protected String source;
    @JsonProperty("target") protected String target;
    @JsonProperty("continuous") protected Boolean continuous;
    @JsonProperty("filter") protected String filter;
    @JsonProperty("query_params") protected Map<String, Object> queryParams;
    @JsonProperty("doc_ids") protected ArrayList<String> docIds;
    @JsonProperty("remoteUUID") protected String remoteUuid;

    /**
     * Builds the replication of one stream. An event without a node URL gives empty data, which
     * isValid() rejects.
     */
    public static ReplicationData forStreamType(ReplSettings settings, ReplStreamType stream, PrireRoEvent event) {
        ReplicationData data = new ReplicationData();
        if (event == null || event.getNodeUrl() == null) {
            return data;
        }
        data.remoteUuid = event.getNodeDbUuid();
        // Any type but "continuous" (case ignored), null included, replicates repeatedly.
        data.continuous = ReplicationType.fromString(settings.getType()).isContinuous();
        String local = PrireRoApi.getEventLocalDatabaseName(event);
        // UPSTREAM pushes without a filter, so it returns before any pull filter is set.
        if (stream == ReplStreamType.UPSTREAM) {
            data.source = local;
            data.target = PrireRoApi.getIncomingDatabaseName(event);
            return data;
        }
        data.source = PrireRoApi.getNodeDatabaseUrl(event);
        data.target = local;
        if (stream == ReplStreamType.GLOBAL) {
            data.filter = "prirero/global";
        } else if (stream == ReplStreamType.PERSONAL || stream == ReplStreamType.SYNCSTREAM) {
            // Gives "prirero/personal" or "prirero/syncstream", which the node filters on the
            // "pid" param.
            data.filter = "prirero/" + stream.id;
            // The person id is the only query param, in an immutable map.
            data.queryParams = Collections.<String, Object>singletonMap("pid", event.getPersonId());
        } else {
            // Streams without a node filter end with no source, so isValid() is false for them.
            data.source = null;
        }
        return data;
    }

    public static ReplicationData forStreamTypeAndDocIds(ReplSettings settings, ReplStreamType stream, Set<String> docIds, PrireRoEvent event) {
        return forDocIds(settings, docIds, event);
    }

    /**
     * One-shot pull of just the given docs, never continuous whatever the settings say. An event
     * without a node URL gives empty data.
     */
    public static ReplicationData forDocIds(ReplSettings settings, Set<String> docIds, PrireRoEvent event) {
        ReplicationData data = new ReplicationData();
        if (event == null || event.getNodeUrl() == null) {
            return data;
        }
        data.remoteUuid = event.getNodeDbUuid();
        data.continuous = false;
        data.source = PrireRoApi.getNodeDatabaseUrl(event);
        data.target = PrireRoApi.getEventLocalDatabaseName(event);
        // Copied into a list, and null becomes empty, which isValid() then rejects.
        data.docIds = docIds != null ? new ArrayList<>(docIds) : new ArrayList<String>();
        return data;
    }

    /**
     * A replication needs both ends, and a doc id replication at least one doc id.
     */
    @JsonIgnore
    public boolean isValid() {
        // docIds stays null for stream replications, so only doc id replications need a non-empty
        // list.
        return source != null && target != null && (docIds == null || !docIds.isEmpty());
    }

    public enum ReplicationType {
        CONTINUOUS("continuous", true),
        REPEATED("repeated", false);

        private final String type;
        private final boolean continuous;

        ReplicationType(String type, boolean continuous) {
            this.type = type;
            this.continuous = continuous;
        }

        /**
         * Unknown or null types replicate repeatedly.
         */
        public static ReplicationType fromString(String type) {
            return CONTINUOUS.type.equalsIgnoreCase(type) ? CONTINUOUS : REPEATED;
        }

        public boolean isContinuous() {
            return continuous;
        }
    }
}
