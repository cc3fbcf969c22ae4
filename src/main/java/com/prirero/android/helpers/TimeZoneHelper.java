/*
 * Computes UTC offsets for the device's default zone and for the active event's zone. The event
 * zone is looked up again from the event description on every call. When no event zone applies,
 * its offset is 0 and hasEventTimeZone is false.
 */
package com.prirero.android.helpers;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import org.joda.time.DateTimeZone;

import java.util.TimeZone;

/**
 * Device and event time zones. The event zone is the "timezone" id of the event description, used
 * only when the event manifest has "timezone-configuration".
 */
public class TimeZoneHelper {

    public static DateTimeZone getDeviceTimeZone() {
        return DateTimeZone.forTimeZone(TimeZone.getDefault());
    }

    public static boolean hasEventTimeZone() {
        return getEventTimeZone() != null;
    }

    /**
     * Joda's getOffset gives the milliseconds to add to UTC for local time at that instant, so
     * daylight saving changes are reflected.
     */
    public static long getEventTimeZoneOffset(long utcMillis) {
        DateTimeZone zone = getEventTimeZone();
        return zone != null ? zone.getOffset(utcMillis) : 0;
    }

    public static long getDeviceTimeZoneOffset(long utcMillis) {
        return getDeviceTimeZone().getOffset(utcMillis);
    }

    protected static DateTimeZone getEventTimeZone() {
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        // The manifest setting only switches the event zone on; the zone id itself comes from the
        // event description.
        if (event == null || event.getManifest() == null
                || event.getManifest().getTimezoneConfiguration() == null) {
            return null;
        }
        String id = CouchTyper.toString(event.getEventDescription().get("timezone"));
        try {
            // An empty id means no zone. forID throws IllegalArgumentException for an unknown id,
            // and that becomes null too, so callers fall back to a zero offset.
            return id.isEmpty() ? null : DateTimeZone.forID(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
