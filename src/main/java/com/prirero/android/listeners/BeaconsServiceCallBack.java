/*
 * Single-method callback signalling that the beacons service has connected.
 */
package com.prirero.android.listeners;

public interface BeaconsServiceCallBack {
    void onServiceConnected();
}
