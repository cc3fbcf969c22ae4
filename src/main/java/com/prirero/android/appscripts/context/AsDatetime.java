package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.helpers.TimeHelper;
import com.prirero.android.helpers.TimeZoneHelper;

import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Time for scripts: the clock, the device time zone, and the event/device timestamp shifts the
 * todevicets and toeventts template lambdas make.
 */
public class AsDatetime extends AsScriptableObject {

    private static final long serialVersionUID = -2870364512306473712L;

    /**
     * @return milliseconds since the epoch
     */
    @JSFunction
    public double now() {
        // A double, because JS numbers are doubles.
        return TimeHelper.getSystemTimeInMillis();
    }

    @JSGetter
    public String getDeviceTimeZone() {
        return TimeZoneHelper.getDeviceTimeZone().getID();
    }

    @JSFunction
    public boolean hasEventTimeZone() {
        return TimeZoneHelper.hasEventTimeZone();
    }

    /**
     * Shifts an event-local timestamp (seconds) to device-local; unchanged without an event time
     * zone.
     */
    @JSFunction
    public double toDeviceTs(double eventTs) {
        // Seconds to milliseconds. Anything below 1 ms is dropped by the cast.
        long time = (long) (eventTs * 1000);
        if (TimeZoneHelper.hasEventTimeZone()) {
            // The device offset is read at the already shifted time. Example: event offset +2 h
            // and device offset 0 turn 0 into 7200.
            time += TimeZoneHelper.getEventTimeZoneOffset(time);
            time -= TimeZoneHelper.getDeviceTimeZoneOffset(time);
        }
        // toSeconds truncates: 1999 ms gives 1 s.
        return TimeUnit.MILLISECONDS.toSeconds(time);
    }

    /**
     * Shifts a device-local timestamp (seconds) to event-local; unchanged without an event time
     * zone.
     */
    @JSFunction
    public double toEventTs(double deviceTs) {
        long time = (long) (deviceTs * 1000);
        if (TimeZoneHelper.hasEventTimeZone()) {
            // The same steps as toDeviceTs, in reverse order and with the signs flipped.
            time -= TimeZoneHelper.getEventTimeZoneOffset(time);
            time += TimeZoneHelper.getDeviceTimeZoneOffset(time);
        }
        return TimeUnit.MILLISECONDS.toSeconds(time);
    }
}
