/*
 * Receives push messages from the cloud messaging service and hands each message's extras to a
 * NotificationStrategy chosen from that bundle. Registration and unregistration store or clear the
 * token on the application and then update the device status document. When the error is
 * SERVICE_NOT_AVAILABLE, the service schedules a retry broadcast through AlarmManager, and a
 * static multiplier lengthens the delay after each such error.
 */
package com.prirero.android.services.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gcm.GCMBaseIntentService;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.DeviceStatus;
import com.prirero.android.services.gcm.strategies.NotificationStrategy;
import com.prirero.android.utils.PrireRoLog;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

public class CloudMessagingService extends GCMBaseIntentService {

    public static final String CLOUD_MESSAGING_SENDER = "YOUR_GCM_SENDER_ID";

    /**
     * The binary string of one random long, generated when the class loads and sent as the "token"
     * extra of each retry intent.
     */
    protected static final String TOKEN = Long.toBinaryString(new SecureRandom().nextLong());
    /**
     * Static, so the backoff carries over between service instances in the same process.
     */
    protected static int mRetryMultiplier = 1;
    protected static final long RETRY_TIMEOUT = TimeUnit.SECONDS.toMillis(60);
    protected static final String TAG = CloudMessagingService.class.getSimpleName();

    public CloudMessagingService() {
        super(CloudMessagingService.CLOUD_MESSAGING_SENDER);
    }

    @Override
    protected void onMessage(Context ctx, Intent intent) {
        final Bundle notificationBundle = intent.getExtras();

        PrireRoLog.v(TAG, "Received a new message: " + notificationBundle);

        // The strategy is selected from the message's extras and the context.
        final NotificationStrategy notificationStrategy = NotificationStrategy.from(notificationBundle,
                                                                                    ctx);

        notificationStrategy.handlePushNotification();
    }

    @Override
    protected void onRegistered(Context ctx, String token) {
        PrireRoLog.v(TAG, "New token registered");
        PrireRoApplication.getInstance().setGCMRegistrationToken(token);
        DeviceStatus.updateDeviceStatusDocument();
    }

    @Override
    protected void onUnregistered(Context ctx, String token) {
        PrireRoLog.v(TAG, "Unregistered from service");
        // The token is cleared before the status document is updated.
        PrireRoApplication.getInstance().setGCMRegistrationToken(null);
        DeviceStatus.updateDeviceStatusDocument();
    }

    @Override
    protected void onError(Context ctx, String error) {
        if (error != null && error.equals("SERVICE_NOT_AVAILABLE")) {
            PrireRoLog.v(TAG, "Received service not available error, retrying");
            // Delay is multiplier times 60000 ms on the elapsed-realtime clock: with a multiplier
            // of 2, the retry is 120000 ms from now.
            long nextTime = SystemClock.elapsedRealtime() + mRetryMultiplier * RETRY_TIMEOUT;

            Intent retryIntent = new Intent("com.google.android.gcm.intent.RETRY");
            retryIntent.setClass(ctx, CloudMessagingService.class);
            retryIntent.putExtra("token", CloudMessagingService.TOKEN);
            PendingIntent retryPendingIntent = PendingIntent.getBroadcast(ctx, 0, retryIntent, 0);
            AlarmManager amanager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME alarms do not wake a sleeping device, so the retry can fire later
            // than nextTime.
            amanager.set(AlarmManager.ELAPSED_REALTIME, nextTime, retryPendingIntent);
            // Starting from 1, the multiplier doubles after each such error, giving delays of 60
            // s, 120 s, 240 s and so on.
            if (mRetryMultiplier <= 300) {
                mRetryMultiplier *= 2;
            } else {
                mRetryMultiplier = 300;
            }
        } else {
            PrireRoLog.e(TAG, "Received error message: " + error);
        }
    }
}
