/*
 * Records one person's answer to a meeting as a JSON document. The owner, meeting id, tenants list
 * and attendance value are set through setters, and the type marker is fixed. The class has no
 * getters, so it is only filled in and written out.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

import java.util.List;

/**
 * Whether a person ("fp_owner") attends a meeting ("attendance": "yes").
 */
public class MeetingAttendanceDocument extends PrireRoDocument {
    private static final long serialVersionUID = 2918734476019927105L;

    /**
     * There is no setter, so every attendance document carries this marker.
     */
    @JsonProperty("fp_type") protected String fpType = "meeting_attendance";
    @JsonProperty("fp_owner") protected String owner;
    @JsonProperty("tenants") protected List<String> tenants;
    @JsonProperty("meeting_id") protected String meetingId;
    @JsonProperty("timestamp") protected int timestamp;
    @JsonProperty("attendance") protected String attendance;

    public MeetingAttendanceDocument() {
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setTenants(List<String> tenants) {
        this.tenants = tenants;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setAttendance(String attendance) {
        this.attendance = attendance;
    }
}
