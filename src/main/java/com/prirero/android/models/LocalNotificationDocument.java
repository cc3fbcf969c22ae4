/*
 * Describes one local notification record for JSON storage. Callers fill in the owner, status,
 * date, texts and URLs through the setters, and a fixed type marker tags the record. Only the
 * title and subtitle can be read back from an instance.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

import java.util.List;

/**
 * A local notification as NotificationService schedules it: "status" "scheduled", shown at
 * "notify_date" (epoch seconds) with "title"/"subtitle", running "urls" when opened.
 */
public class LocalNotificationDocument extends PrireRoDocument {
    private static final long serialVersionUID = -1157052958427781409L;

    /**
     * There is no setter, so every instance is written with this type marker.
     */
    @JsonProperty("fp_type") protected String fpType = "local_notification";
    @JsonProperty("fp_owner") protected String owner;
    /**
     * Epoch seconds held in an int, unlike the long timestamps of note documents.
     */
    @JsonProperty("notify_date") protected int notifyDate;
    @JsonProperty("status") protected String status;
    @JsonProperty("title") protected String title;
    @JsonProperty("subtitle") protected String subtitle;
    @JsonProperty("timestamp") protected int timestamp;
    /**
     * The list reference is stored as it is passed in, without a copy.
     */
    @JsonProperty("urls") protected List<String> urls;

    public LocalNotificationDocument() {
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setNotifyDate(int notifyDate) {
        this.notifyDate = notifyDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
}
