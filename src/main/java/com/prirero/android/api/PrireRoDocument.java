/*
 * Base for Jackson-mapped document models. The CouchDB _id and _rev keys are declared on both the
 * fields and the accessors, so they serialize under those names.
 */
package com.prirero.android.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Base of every CouchDB document model: holds _id and _rev.
 */
public abstract class PrireRoDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("_id") protected String id;
    @JsonProperty("_rev") protected String revision;

    @JsonProperty("_id")
    public String getId() {
        return id;
    }

    @JsonProperty("_id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("_rev")
    public String getRevision() {
        return revision;
    }

    @JsonProperty("_rev")
    public void setRevision(String revision) {
        this.revision = revision;
    }

    /**
     * Left out of JSON; a document counts as new for as long as it has no revision.
     */
    @JsonIgnore
    public boolean isNew() {
        return revision == null;
    }
}
