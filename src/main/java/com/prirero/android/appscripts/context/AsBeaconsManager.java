package com.prirero.android.appscripts.context;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.UiThreader;
import com.prirero.android.appscripts.model.AsRadar;
import com.prirero.android.appscripts.utils.AsObjectFactory;
import com.prirero.android.listeners.BeaconsServiceCallBack;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * ctx.device.ibeacons: creates the radars that range beacons of one UUID. The radar state is
 * static, because the activity reaches it through the static hooks below, on the main thread.
 */
public class AsBeaconsManager extends AsScriptableObject {

    private static final long serialVersionUID = -5312842651029310866L;

    private static final String START_BEACON_SERVICE_ACTION =
            "com.prirero.android.RequestPermissionsAndStartBeaconServiceReceiver.START_BEACON_SERVICE";

    /**
     * Concurrent sets, because createRadar adds from the script's thread while the static hooks
     * iterate over them on the main thread.
     */
    private static final Set<AsRadar> radars = Collections.newSetFromMap(new ConcurrentHashMap<AsRadar, Boolean>());

    /**
     * Radars stopped while the app is in the background, started again when it comes back.
     */
    private static final Set<AsRadar> pausedRadars = Collections.newSetFromMap(new ConcurrentHashMap<AsRadar, Boolean>());

    /**
     * Radars still waiting for the beacons service. Each leaves the set exactly once, on
     * connection or on error, so its callback fires once.
     */
    private static final Set<PendingRadar> pendingRadars = Collections.newSetFromMap(new ConcurrentHashMap<PendingRadar, Boolean>());

    /**
     * Creates a radar and calls back callback(err, radar) once the beacons service runs, so
     * radar.start() works from there. Without location permission the user is asked for it first;
     * a refusal calls back with the error.
     */
    @JSFunction
    public void createRadar(String radarId, String beaconUuid, Function callback)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // The radar is tracked before the service is started, so an initialization error also
        // reaches this radar.
        AsRadar radar = AsObjectFactory.newObject(this, AsRadar.class);
        radar.initializeTrackedRegion(radarId, beaconUuid);
        radars.add(radar);

        final PendingRadar pendingRadar = new PendingRadar(radar, callback);
        pendingRadars.add(pendingRadar);
        UiThreader.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Registered before the service is started, so the callback is already in place
                // when the service connects.
                mSmgr.addServiceConnectedCallBack(pendingRadar);
                if (mSmgr.isBeaconsDispatcherStopped()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(mApp,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mSmgr.startBeaconsDispatcherService();
                    } else {
                        // The activity asks for the permission and starts the service once granted
                        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(START_BEACON_SERVICE_ACTION));
                    }
                }
            }
        });
    }

    /**
     * Only the caller whose remove() succeeds calls back, so onServiceConnected and this error
     * never both answer the same radar.
     */
    public static void onInitializationError(String error) {
        for (PendingRadar pendingRadar : pendingRadars) {
            if (pendingRadars.remove(pendingRadar)) {
                pendingRadar.callBack(error, null);
            }
        }
        // Every tracked radar gets the error, including radars already handed to scripts.
        for (AsRadar radar : radars) {
            radar.notifyError(error);
        }
    }

    /**
     * Restarts only the radars paused by onDetectionDisabled. Clearing afterwards makes a second
     * call restart nothing.
     */
    public static void onDetectionEnabled() {
        for (AsRadar radar : pausedRadars) {
            radar.start();
        }
        pausedRadars.clear();
    }

    /**
     * All tracked radars count as paused. Being a set, repeated calls add no duplicates.
     */
    public static void onDetectionDisabled() {
        pausedRadars.addAll(radars);
        for (AsRadar radar : pausedRadars) {
            radar.stop();
        }
    }

    /**
     * An inner class, so callbacks go through this manager's event loop.
     */
    private class PendingRadar implements BeaconsServiceCallBack {

        private final AsRadar mRadar;
        private final Function mCallback;

        PendingRadar(AsRadar radar, Function callback) {
            mRadar = radar;
            mCallback = callback;
        }

        @Override
        public void onServiceConnected() {
            if (pendingRadars.remove(this)) {
                callBack(null, mRadar);
            }
        }

        void callBack(String error, AsRadar radar) {
            // The callback runs on the script event loop, not on the main thread that triggers it.
            executeFunctionOnEventLoop(mCallback, new Object[]{error, radar});
        }
    }
}
