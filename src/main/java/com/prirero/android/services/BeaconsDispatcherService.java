/*
 * Bound service that ranges iBeacon regions for radars and forwards each ranging result to the
 * radar tracking that region. Radars are stored in a concurrent map keyed by tracked region. Once
 * onBeaconServiceConnect has set mConnected, startRangingRadar and stopRangingRadar start or stop
 * ranging at once; before that, radars are only stored, and the connect callback starts all of
 * them. The synchronized methods keep the map and mConnected consistent between callers and that
 * callback.
 */
package com.prirero.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.prirero.android.appscripts.model.AsRadar;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ranges the beacons of the started radars and hands each ranging result to its radar. Radars
 * started before the beacon service connects are started once it does.
 */
public class BeaconsDispatcherService extends Service implements BeaconConsumer {

    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    protected final IBinder mBinder = new LocalBinder();

    /**
     * Radars by tracked region; ranging results arrive on a library thread.
     */
    private final Map<Region, AsRadar> mRadars = new ConcurrentHashMap<>();

    private BeaconManager mBeaconManager;
    private boolean mConnected;

    private final RangeNotifier mRangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            // Results for a region whose radar has already been removed find no entry and are
            // dropped.
            AsRadar radar = mRadars.get(region);
            if (radar != null) {
                radar.notifyRangedBeacons(beacons);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mBeaconManager = BeaconManager.getInstanceForApplication(this);

        BeaconParser iBeaconParser = new BeaconParser().setBeaconLayout(IBEACON_LAYOUT);
        List<BeaconParser> parsers = mBeaconManager.getBeaconParsers();
        // The manager is shared per application, so the contains check keeps an equal parser from
        // being added twice.
        if (!parsers.contains(iBeaconParser)) {
            parsers.add(iBeaconParser);
        }

        mBeaconManager.addRangeNotifier(mRangeNotifier);
        // Binding is asynchronous, and ranging can only start after onBeaconServiceConnect.
        mBeaconManager.bind(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public synchronized void onBeaconServiceConnect() {
        mConnected = true;
        // Starts every radar that was registered before the connection existed.
        for (AsRadar radar : mRadars.values()) {
            startRanging(radar);
        }
    }

    public synchronized void startRangingRadar(AsRadar radar) {
        mRadars.put(radar.getTrackedRegion(), radar);
        if (mConnected) {
            startRanging(radar);
        }
    }

    public synchronized void stopRangingRadar(AsRadar radar) {
        // Only a registered radar on a connected manager needs its ranging stopped; otherwise the
        // radar is simply reported stopped. On RemoteException the radar gets notifyError instead
        // of notifyStopped, although it has already left the map.
        if (mRadars.remove(radar.getTrackedRegion()) != null && mConnected) {
            try {
                mBeaconManager.stopRangingBeaconsInRegion(radar.getTrackedRegion());
            } catch (RemoteException e) {
                radar.notifyError(e);
                return;
            }
        }
        radar.notifyStopped();
    }

    /**
     * Callers hold this service's lock with mConnected true. notifyStarted is sent only after
     * ranging has started successfully.
     */
    private void startRanging(AsRadar radar) {
        try {
            mBeaconManager.startRangingBeaconsInRegion(radar.getTrackedRegion());
            radar.notifyStarted();
        } catch (RemoteException e) {
            radar.notifyError(e);
        }
    }

    synchronized void releaseResourcesAndStopSelf() {
        // The ConcurrentHashMap iterator tolerates the removals that stopRangingRadar makes during
        // this loop.
        for (AsRadar radar : mRadars.values()) {
            stopRangingRadar(radar);
        }
        mBeaconManager.removeRangeNotifier(mRangeNotifier);
        mBeaconManager.unbind(this);
        // Cleared so that later startRangingRadar calls on this instance only store the radar.
        mConnected = false;
        stopSelf();
    }

    /**
     * Gives in-process clients direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        BeaconsDispatcherService getService() {
            return BeaconsDispatcherService.this;
        }
    }
}
