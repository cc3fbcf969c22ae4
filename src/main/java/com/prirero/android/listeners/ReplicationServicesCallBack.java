/*
 * Single-method callback signalling that the replication service has connected.
 */
package com.prirero.android.listeners;

public interface ReplicationServicesCallBack {
    void onServiceConnected();
}
