/*
 * Keeps the parsed content of a push, with its data typed as D, for subclasses to read through
 * getNotificationContent. The Context is passed on to the NotificationStrategy constructor.
 */
package com.prirero.android.services.gcm.strategies;

import android.content.Context;

import com.prirero.android.services.gcm.content.NotificationContent;

/**
 * Strategy for a push that carries typed "json_content".
 */
public abstract class TypedNotificationStrategy<D extends NotificationContent.NotificationData> extends NotificationStrategy {

    private final NotificationContent<D> notificationContent;

    protected TypedNotificationStrategy(NotificationContent<D> notificationContent, Context ctx) {
        super(ctx);

        this.notificationContent = notificationContent;
    }

    protected NotificationContent<D> getNotificationContent() {
        return notificationContent;
    }
}
