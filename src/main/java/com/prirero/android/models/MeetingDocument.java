/*
 * Carries one meeting as a JSON document. The owner, inviter, topic, location, notes, invited
 * lists and times are set through setters, and the type marker is fixed. Tenants (by pid) and
 * invitees (by name) are kept as two separate lists. The inviter, notes and topic can be written
 * but not read back.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

import java.util.List;

/**
 * A meeting created by the activated person (fp_owner) with the invited persons (tenants, by pid,
 * and invitees, by name). Durations are in seconds, timestamps in epoch seconds.
 */
public class MeetingDocument extends PrireRoDocument {
    private static final long serialVersionUID = -8437036127389911720L;

    /**
     * There is no setter, so every meeting is written with this marker.
     */
    @JsonProperty("fp_type") protected String fpType = "meeting";
    @JsonProperty("fp_owner") protected String owner;
    /**
     * In seconds, the same unit as the epoch timestamps, so the two can be added directly; for
     * example, 1800 is half an hour.
     */
    @JsonProperty("duration") protected int duration;
    /**
     * The lists are stored exactly as passed to the setters, without a copy, so later changes to a
     * caller's list show up here.
     */
    @JsonProperty("invitees") protected List<String> invitees;
    @JsonProperty("tenants") protected List<String> tenants;
    @JsonProperty("inviter") protected String inviter;
    @JsonProperty("location") protected String location;
    @JsonProperty("notes") protected String notes;
    @JsonProperty("topic") protected String topic;
    /**
     * An int of epoch seconds, like start_timestamp below.
     */
    @JsonProperty("timestamp") protected int timestamp;
    @JsonProperty("start_timestamp") protected int startTimestamp;

    public MeetingDocument() {
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<String> getInvitees() {
        return invitees;
    }

    public void setInvitees(List<String> invitees) {
        this.invitees = invitees;
    }

    public List<String> getTenants() {
        return tenants;
    }

    public void setTenants(List<String> tenants) {
        this.tenants = tenants;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(int startTimestamp) {
        this.startTimestamp = startTimestamp;
    }
}
