package com.prirero.android.services.gcm.content;

import com.prirero.android.services.gcm.NotificationType;

/**
 * Content of a push whose type is missing, unknown or unreadable.
 */
public class UndefinedNotificationContent extends NotificationContent<NotificationContent.NotificationData> {

    public UndefinedNotificationContent() {
        // The type is set here rather than read from the push.
        notificationType = NotificationType.UNDEFINED;
    }
}
