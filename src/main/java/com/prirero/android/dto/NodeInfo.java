/*
 * Holds event connection data that is mapped to and from JSON by Jackson and also passed around as
 * a Serializable. Field detection is off, so JSON properties come from accessors: the event id as
 * "eid" and the node list as "nodes", while getters marked @JsonIgnore keep the activation code,
 * blockers flag and node URL out of serialized JSON.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.prirero.android.utils.UrlUtils;

import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class NodeInfo implements Serializable {
    private static final long serialVersionUID = -1791986332052257948L;

    protected List<NodeUrl> nodes;
    protected String activationCode;
    protected String eventId;
    /**
     * Absent from the JSON but, not being transient, kept by Java serialization.
     */
    boolean mBlockersAgreed;

    @JsonIgnore
    public boolean isBlockersAgreed() {
        return mBlockersAgreed;
    }

    public void setBlockersAgreed(boolean isBlockersAgreed) {
        this.mBlockersAgreed = isBlockersAgreed;
    }

    @JsonIgnore
    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    @JsonProperty("eid")
    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @JsonIgnore
    public String getNodeUrl() {
        // Uses only the first node; a null or empty node list throws here, and so does toString,
        // which calls this.
        return UrlUtils.removeTrailingSlash(nodes.get(0).getUrl());
    }

    /**
     * Package-private, yet exposed to Jackson by the annotation.
     */
    @JsonProperty("nodes")
    List<NodeUrl> getNodesSent() {
        return nodes;
    }

    void setNodesSent(List<NodeUrl> nodes) {
        this.nodes = nodes;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Eid", getEventId())
                .add("NodeUrl", getNodeUrl())
                .add("ActivationCode", getActivationCode())
                .toString();
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    static class NodeUrl implements Serializable {
        private static final long serialVersionUID = 7356108710550136933L;

        String url;

        /**
         * Each node object's URL is read from the "instanceurl" key.
         */
        @JsonProperty("instanceurl")
        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return " {instanceurl: " + url + " } ";
        }
    }
}
