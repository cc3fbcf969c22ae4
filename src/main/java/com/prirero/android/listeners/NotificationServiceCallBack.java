/*
 * Single-method callback signalling that the notification service has connected.
 */
package com.prirero.android.listeners;

public interface NotificationServiceCallBack {
    void onServiceConnected();
}
