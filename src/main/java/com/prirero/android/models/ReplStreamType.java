package com.prirero.android.models;

/**
 * The replication streams of an event, with the id used to name them in flush requests.
 */
public enum ReplStreamType {
    GLOBAL("global"),
    PERSONAL("personal"),
    SYNCSTREAM("syncstream"),
    UPSTREAM("upstream"),
    ON_DEMAND("on_demand"),
    UNKNOWN("unknown");

    /**
     * Matched exactly, case included, by from(), and used as the suffix of the node filter name
     * for PERSONAL and SYNCSTREAM.
     */
    public final String id;

    ReplStreamType(String id) {
        this.id = id;
    }

    /**
     * UNKNOWN for null or an id of no stream.
     */
    public static ReplStreamType from(String id) {
        for (ReplStreamType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
