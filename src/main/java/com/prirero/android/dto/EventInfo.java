/*
 * Jackson fills the protected fields from their JSON keys, and with getters only and no setters,
 * the values stay as parsed. kickbacks and replsettings start non-null, so they stay empty rather
 * than null when their key is missing. The other fields are null when absent.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ReplSettings;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Node answer to an activation (and container of the manifest returned by the manifest check).
 * Key names follow those PrireRoEvent persists.
 */
public class EventInfo {

    @JsonProperty("eid") protected String eventId;
    @JsonProperty("pid") protected String personId;
    @JsonProperty("auth_key") protected String authenticationKey;
    @JsonProperty("manifest") protected PrireRoEvent.ApplicationManifest appManifest;
    @JsonProperty("private_key") protected String privateKey;
    /**
     * LinkedHashSet keeps kickbacks in arrival order and drops duplicates.
     */
    @JsonProperty("kickbacks") protected Set<String> kickbacks = new LinkedHashSet<>();
    /**
     * Null when the key is missing, unlike kickbacks.
     */
    @JsonProperty("before_starts") protected List<String> beforeStarts;
    @JsonProperty("start_with") protected String startWith;
    @JsonProperty("bootstrap_config") protected PrireRoEvent.BootstrapConfig bootstrapConfig;
    /**
     * The default instance is kept only when the key is missing; an explicit JSON null replaces
     * it.
     */
    @JsonProperty("replsettings") protected ReplSettings replsettings = new ReplSettings();
    /**
     * Read from event_uuid but exposed as the activation UUID.
     */
    @JsonProperty("event_uuid") protected String activationUuid;

    public String getEventId() {
        return eventId;
    }

    public String getPersonId() {
        return personId;
    }

    public String getAuthenticationKey() {
        return authenticationKey;
    }

    public PrireRoEvent.ApplicationManifest getAppManifest() {
        return appManifest;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public Set<String> getKickbacks() {
        return kickbacks;
    }

    public List<String> getBeforeStarts() {
        return beforeStarts;
    }

    public String getStartWith() {
        return startWith;
    }

    public PrireRoEvent.BootstrapConfig getBootstrapConfig() {
        return bootstrapConfig;
    }

    public ReplSettings getReplsettings() {
        return replsettings;
    }

    public String getActivationUuid() {
        return activationUuid;
    }

    @Override
    public String toString() {
        // Lists only some fields: auth_key, private_key, bootstrap_config and replsettings are
        // left out of the text.
        return MoreObjects.toStringHelper(this)
                .add("eid", eventId)
                .add("pid", personId)
                .add("manifest", appManifest)
                .add("kickbacks", kickbacks)
                .add("beforeStarts", beforeStarts)
                .add("startWith", startWith)
                .add("activationUuid", activationUuid)
                .toString();
    }
}
