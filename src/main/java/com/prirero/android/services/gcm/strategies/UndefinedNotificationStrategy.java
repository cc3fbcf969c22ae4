package com.prirero.android.services.gcm.strategies;

import android.content.Context;
import android.os.Bundle;

import com.prirero.android.utils.PrireRoLog;

/**
 * A typed push this app version does not know: it is logged and otherwise ignored.
 */
public class UndefinedNotificationStrategy extends NotificationStrategy {

    private final Bundle notificationBundle;

    public UndefinedNotificationStrategy(Bundle notificationBundle, Context ctx) {
        super(ctx);

        this.notificationBundle = notificationBundle;
    }

    @Override
    public void handlePushNotification() {
        // Only "json_content" is logged, not the rest of the bundle; a missing key logs "null".
        PrireRoLog.w(TAG, "Unsupported notification ignored: " + notificationBundle.getString("json_content"));
    }
}
