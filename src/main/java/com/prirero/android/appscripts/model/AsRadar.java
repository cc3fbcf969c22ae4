/*
 * Lets scripts range beacons of one region and receive callbacks per BeaconEvent. Scripts register
 * functions with addEventListener, then start or stop ranging through the beacons dispatcher
 * service, which calls back into the notify methods; these fan out to every listener of the
 * matching event. The region set by initializeTrackedRegion also defines equals and hashCode, so
 * it must be set before the radar is compared or hashed. Listener sets are concurrent so scripts
 * can add or remove listeners while a notification is iterating.
 */
package com.prirero.android.appscripts.model;

import com.google.common.base.MoreObjects;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsListenerFunction;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.utils.AsObjectFactory;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.PrireRoLog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.joda.time.LocalTime;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSFunction;

public class AsRadar extends AsScriptableObject {

    private static final long serialVersionUID = 6114801890112915085L;
    private static final String TAG = AsRadar.class.getSimpleName();

    private Region trackedRegion;

    /**
     * Keys are fixed in the constructor with one set per event; afterwards only the sets change,
     * never the map.
     */
    private final HashMap<BeaconEvent, Set<AsListenerFunction>> eventListeners = new HashMap<BeaconEvent, Set<AsListenerFunction>>();

    public AsRadar() {
        for (BeaconEvent beaconEvent : BeaconEvent.values()) {
            // A set backed by ConcurrentHashMap lets notifyEventListeners iterate while listeners
            // are added or removed, without ConcurrentModificationException.
            Set<AsListenerFunction> listeners = Collections.newSetFromMap(new ConcurrentHashMap<AsListenerFunction, Boolean>());
            // avoid null event listeners set as the listeners are added per event
            eventListeners.put(beaconEvent, listeners);
        }
    }

    public void initializeTrackedRegion(String radarId, String beaconUuid) {
        // Only the UUID is set; null id2 and id3 act as wildcards, so beacons with any major and
        // minor under that UUID match the region.
        trackedRegion = new Region(radarId, Identifier.parse(beaconUuid), null /* id2*/, null /* id3*/);
    }

    public Region getTrackedRegion() {
        return trackedRegion;
    }

    @JSFunction
    public void start() {
        ServiceManager serviceManager = ServiceManager.getInstance();

        // When the service manager or dispatcher is unavailable, start does nothing and no START
        // event is raised from here.
        if (serviceManager != null && serviceManager.getBeaconsDispatcherService() != null) {
            serviceManager.getBeaconsDispatcherService().startRangingRadar(this);
        }
    }

    @JSFunction
    public void stop() {

        ServiceManager serviceManager = ServiceManager.getInstance();

        if (serviceManager != null && serviceManager.getBeaconsDispatcherService() != null) {
            serviceManager.getBeaconsDispatcherService().stopRangingRadar(this);
        }
    }

    @JSFunction
    public Object addEventListener(String eventString, Function listenerFunction) {

        BeaconEvent beaconEvent = BeaconEvent.fromEventString(eventString);

        // Unrecognised event strings come back as UNDEFINED and are rejected here.
        if (beaconEvent == BeaconEvent.UNDEFINED) {
            throw new IllegalArgumentException("Unknown event: " + eventString);
        }
        if (listenerFunction == null) {
            throw new IllegalArgumentException("function is required");
        }

        AsListenerFunction pendingListener = new AsListenerFunction(listenerFunction, getContext(), getScope());
        Set<AsListenerFunction> asListeners = eventListeners.get(beaconEvent);

        asListeners.add(pendingListener);
        // The returned id is the handle scripts pass to removeEventListener.
        return pendingListener.getId();
    }

    @JSFunction
    public Object removeEventListener(String listenerId) {

        // Every event's set is searched because the id does not record which event it was
        // registered under; true is returned whether or not a match was found.
        for (Set<AsListenerFunction> listenersPerEventType : eventListeners.values()) {
            Iterator<AsListenerFunction> listenersIterator = listenersPerEventType.iterator();
            while (listenersIterator.hasNext()) {
                AsListenerFunction listenerRunnable = listenersIterator.next();
                if (listenerRunnable.getId().equals(listenerId)) {
                    listenersIterator.remove();
                    // only the first matching listener is removed
                    return true;
                }
            }
        }

        return true;
    }

    @JSFunction
    public Object removeAllEventListeners() {

        // make sure to decouple that radar's listeners from the further events
        for (Set<AsListenerFunction> listenersPerEventType : eventListeners.values()) {
            // The sets are emptied but kept, so later addEventListener calls still find a set for
            // every event.
            listenersPerEventType.clear();
        }

        return true;
    }

    /**
     * START and STOP listeners are triggered with a null argument.
     */
    public void notifyStarted() {
        notifyEventListeners(BeaconEvent.START, null);
    }

    public void notifyStopped() {
        notifyEventListeners(BeaconEvent.STOP, null);
    }

    public void notifyError(Object error) {
        notifyEventListeners(BeaconEvent.ERROR, error);
    }

    public void notifyRangedBeacons(final Collection<Beacon> altBeacons) {
        // Conversion and dispatch run on the AppScripts event loop, so the given collection is
        // read after this call has returned.
        AsExecutor.getInstance().executeOnEventLoop(new Runnable() {
            @Override
            public void run() {

                try {
                    // For three ranged beacons this builds three AsBeacon objects, and each RANGE
                    // listener receives that one list as its argument.
                    List<AsBeacon> asBeacons = new ArrayList<AsBeacon>(altBeacons.size());

                    for (Beacon altBeacon : altBeacons) {
                        AsBeacon asBeacon = AsObjectFactory.newObject(AsRadar.this, AsBeacon.class);
                        asBeacon.initialize(altBeacon);
                        asBeacons.add(asBeacon);
                    }

                    if (PrireRoLog.isShowAppLogs()) {
                        // Appends each beacon's id2, so two beacons with majors 100 and 101 log as
                        // "Ranged beacons: 2, 100, 101 : " followed by the time.
                        StringBuilder majorsBuilder = new StringBuilder();
                        for (Beacon beacon : altBeacons) {
                            majorsBuilder.append(", ").append(beacon.getId2());
                        }
                        PrireRoLog.i(TAG, "Ranged beacons: " + altBeacons.size() + majorsBuilder.toString() + " : " + LocalTime.now());
                    }

                    notifyEventListeners(BeaconEvent.RANGE, asBeacons);

                } catch (IllegalAccessException exception) {
                    // A reflection failure while creating an AsBeacon is logged and reported to
                    // ERROR listeners instead of RANGE listeners.
                    PrireRoLog.e(TAG, "Unable to pass raged beacons to radar's listeners: " + this, exception);
                    notifyError(exception);
                } catch (InstantiationException exception) {
                    PrireRoLog.e(TAG, "Unable to pass raged beacons to radar's listeners: " + this, exception);
                    notifyError(exception);
                } catch (InvocationTargetException exception) {
                    PrireRoLog.e(TAG, "Unable to pass raged beacons to radar's listeners: " + this, exception);
                    notifyError(exception);
                }
            }
        });
    }

    protected void notifyEventListeners(BeaconEvent beaconEvent, Object callBackFunctionArgument) {

        // Never null, since the constructor created a set for every event value.
        Set<AsListenerFunction> firedEventListeners = eventListeners.get(beaconEvent);

        for (AsListenerFunction firedEventListener : firedEventListeners) {
            firedEventListener.trigger(callBackFunctionArgument);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("trackedRegion", trackedRegion)
                .add("eventListeners size", eventListeners.size()).toString();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals;
        if (this == obj) {
            equals = true;
        } else if (obj == null || getClass() != obj.getClass()) {
            equals = false;
        } else {
            AsRadar that = (AsRadar) obj;
            // Radars are equal when their regions are equal, regardless of their listeners; an
            // uninitialized region here throws NullPointerException.
            equals = this.trackedRegion.equals(that.trackedRegion);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return trackedRegion.hashCode();
    }
}
