/*
 * Maps a push message's type string to an enum constant and falls back to UNDEFINED for any string
 * it does not recognize.
 */
package com.prirero.android.services.gcm;

import com.google.common.base.Objects;

public enum NotificationType {
    EVEN_REMOVAL(Constants.event_removal),
    UNDEFINED(null);

    private final String typeString;

    private NotificationType(String typeString) {
        this.typeString = typeString;
    }

    /**
     * Objects.equal is null-safe, so a null input matches UNDEFINED, whose string is null.
     */
    public static NotificationType fromString(String typeString) {
        for (final NotificationType ot : values()) {
            if (Objects.equal(ot.typeString, typeString)) {
                return ot;
            }
        }

        return UNDEFINED;
    }

    public static class Constants {
        public static final String event_removal = "event_removal";
    }
}
