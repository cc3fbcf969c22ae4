/*
 * Jackson binds the push's data object to EventRemovalData. This file reads only the
 * "post_removal_message" key, into a MessageInfo, on top of whatever NotificationData itself
 * declares.
 */
package com.prirero.android.services.gcm.content;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Content of an "event_removal" push: the event (eid/pid) to remove and the message shown after.
 */
public class EventRemovalContent extends NotificationContent<EventRemovalContent.EventRemovalData> {

    public static class EventRemovalData extends NotificationContent.NotificationData {

        /**
         * Left null when the key is absent from the payload.
         */
        @JsonProperty("post_removal_message")
        MessageInfo postRemovalMessage;

        public MessageInfo getPostRemovalMessage() {
            return postRemovalMessage;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("postRemovalMessage", postRemovalMessage)
                .toString();
        }
    }
}
