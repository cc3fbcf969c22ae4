/*
 * Presents one altbeacon Beacon to scripts; initialize must run before any getter, because every
 * getter reads the stored beacon directly.
 */
package com.prirero.android.appscripts.model;

import com.prirero.android.appscripts.AsScriptableObject;

import org.altbeacon.beacon.Beacon;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * One ranged beacon as scripts see it.
 */
public class AsBeacon extends AsScriptableObject {

    private static final long serialVersionUID = -1860458921371508273L;

    private Beacon mBeacon;

    public void initialize(Beacon beacon) {
        mBeacon = beacon;
    }

    @JSGetter
    public String getUuid() {
        // The UUID comes from id1 as text, while major and minor are id2 and id3 read as integers.
        return mBeacon.getId1().toString();
    }

    @JSGetter
    public Integer getMajor() {
        return mBeacon.getId2().toInt();
    }

    @JSGetter
    public Integer getMinor() {
        return mBeacon.getId3().toInt();
    }

    @JSGetter
    public Integer getRssi() {
        return mBeacon.getRssi();
    }

    /**
     * @return estimated distance in meters
     */
    @JSGetter
    public Double getDistance() {
        // Passes on the library's own estimate.
        return mBeacon.getDistance();
    }
}
