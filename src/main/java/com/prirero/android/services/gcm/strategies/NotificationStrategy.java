/*
 * Base for push-notification handlers, holding the context and shared application reference that
 * every strategy uses. The from factory chooses the handler: a bundle with "json_content" is
 * parsed into NotificationContent, whose type selects EventRemovalStrategy or
 * UndefinedNotificationStrategy, and a bundle without it goes to LegacyNotificationStrategy.
 * Callers then run handlePushNotification on the returned instance.
 */
package com.prirero.android.services.gcm.strategies;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Verify;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.services.gcm.NotificationType;
import com.prirero.android.services.gcm.content.EventRemovalContent;
import com.prirero.android.services.gcm.content.NotificationContent;
import com.prirero.android.services.gcm.content.UndefinedNotificationContent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;

public abstract class NotificationStrategy {
    protected static final String TAG = NotificationStrategy.class.getSimpleName();

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected final Context ctx;


    protected NotificationStrategy(Context ctx) {
        this.ctx = ctx;
    }


    /**
     * Every path assigns notificationStrategy, so the caller always gets an instance to run.
     */
    public static NotificationStrategy from(Bundle notificationBundle, Context ctx) {
        NotificationStrategy notificationStrategy;

        String contentString = notificationBundle.getString("json_content");

        if (contentString != null) {
            NotificationContent notificationContent = readAsNotificationContent(contentString);
            NotificationType notificationType = notificationContent.getNotificationType();

            switch (notificationType) {
                case EVEN_REMOVAL:
                    // Due to erasure the cast happens on assignment here, so content that is not
                    // an EventRemovalContent throws ClassCastException at this line.
                    EventRemovalContent content = cast(notificationContent);
                    notificationStrategy = new EventRemovalStrategy(content, ctx);
                    break;
                default:
                    notificationStrategy = new UndefinedNotificationStrategy(notificationBundle, ctx);
            }
        } else { // Legacy handling
            notificationStrategy = new LegacyNotificationStrategy(notificationBundle, ctx);
        }

        return notificationStrategy;
    }


    /**
     * Malformed JSON is logged and replaced by UndefinedNotificationContent, so callers still
     * receive an object rather than an exception.
     */
    protected static NotificationContent readAsNotificationContent(@NonNull String contentString) {
        Verify.verifyNotNull(contentString, "Json content string is required");

        NotificationContent content;
        try {
            ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

            content = mapper.readValue(contentString, NotificationContent.class);
        } catch (IOException e) {
            PrireRoLog.e(TAG, "Unable to read json data.", e);
            content = new UndefinedNotificationContent();
        }
        return content;
    }

    /**
     * Unchecked cast whose target type is inferred from the caller's assignment.
     */
    protected static <T extends NotificationContent> T cast(NotificationContent notificationContent) {
        return (T) notificationContent;
    }


    /**
     * Called by whoever obtained the strategy from from; each subclass does its own work here.
     */
    public abstract void handlePushNotification();
}
