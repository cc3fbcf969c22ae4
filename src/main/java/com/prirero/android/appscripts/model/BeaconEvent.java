package com.prirero.android.appscripts.model;

/**
 * Radar events scripts can listen to, named in JS by the lower-case constant name ("range"...).
 */
public enum BeaconEvent {
    START, STOP, ERROR, RANGE, UNDEFINED;

    /**
     * Ignores case; null or unknown names give UNDEFINED, never null.
     */
    public static BeaconEvent fromEventString(String eventString) {
        for (BeaconEvent beaconEvent : values()) {
            if (beaconEvent.name().equalsIgnoreCase(eventString)) {
                return beaconEvent;
            }
        }
        return UNDEFINED;
    }
}
