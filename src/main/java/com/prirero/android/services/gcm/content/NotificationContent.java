/*
 * Maps the JSON content of a push notification onto a typed object with Jackson. The
 * "notification_type" property picks the concrete subclass: "event_removal" yields
 * EventRemovalContent, and any other or missing value falls back to UndefinedNotificationContent.
 * Because auto-detection is off for fields and getters, only the annotated setters are bound: eid,
 * pid, notification_type and data. The getters are the read side that strategies use once parsing
 * is done.
 */
package com.prirero.android.services.gcm.content;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;
import com.prirero.android.services.gcm.NotificationType;

/**
 * Base object for all {@link NotificationContent} objects.
 */

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = NotificationContent.NOTIFICATION_TYPE_PROPERTY_NAME,
    defaultImpl = UndefinedNotificationContent.class,
    visible = true)
@JsonSubTypes({
    // Each new content type needs an entry here whose name matches the wire value; an unregistered
    // name silently becomes UndefinedNotificationContent.
    @JsonSubTypes.Type(name = "event_removal", value = EventRemovalContent.class)
})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class NotificationContent<D extends NotificationContent.NotificationData> {

    // Shared by the type-info annotation and the setter below, so both read the same JSON key.
    public static final String NOTIFICATION_TYPE_PROPERTY_NAME = "notification_type";

    // Filled only through setNotificationTypePersistent; the getter is ignored by Jackson so it is
    // never written back out.
    NotificationType notificationType;

    String eventId;

    public String getEventId() {
        return eventId;
    }

    // Package-private setters are enough because Jackson binds them through the annotation, and
    // callers outside the package can only read.
    @JsonProperty("eid")
    void setEventId(String eventId) {
        this.eventId = eventId;
    }

    String personId;

    public String getPersonId() {
        return personId;
    }

    @JsonProperty("pid")
    void setPersonId(String personId) {
        this.personId = personId;
    }

    @JsonIgnore
    public NotificationType getNotificationType() {
        return notificationType;
    }

    // Receives the type id because the type info is declared visible; without that Jackson would
    // consume the property and this would stay null.
    @JsonProperty(NOTIFICATION_TYPE_PROPERTY_NAME)
    void setNotificationTypePersistent(String typeString) {
        notificationType = NotificationType.fromString(typeString);
    }

    D data;

    public D getData() {
        return data;
    }

    // The concrete class Jackson builds here follows from how the chosen subtype binds D.
    @JsonProperty("data")
    void setData(D data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("notificationType", notificationType)
            .add("eventId", eventId)
            .add("personId", personId)
            .add("data", data)
            .toString();
    }

    // Base payload with no fields of its own, so its toString shows just the class name.
    public static class NotificationData {

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .toString();
        }
    }
}
