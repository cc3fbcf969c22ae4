/*
 * Builds notifications that reopen PrireRoActivity and posts them through NotificationManager.
 * getNotificationBuilder creates the "prirero" channel on Android O and later and attaches a
 * PendingIntent carrying the function URLs. It returns the builder, so callers can add options
 * before build. mNextId supplies both the PendingIntent request codes and the notification ids.
 */
package com.prirero.android.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds and posts system notifications. Tapping one brings PrireRoActivity back with the
 * notification's function URLs in the "notification_urls" extra.
 */
public class NotificationHelper {
    protected static final String CHANNEL_ID = "prirero";
    /**
     * Starts at the current time in seconds when the class loads. incrementAndGet keeps ids
     * distinct across threads.
     */
    protected static final AtomicInteger mNextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    /**
     * Wraps the pre-O Notification priority constants passed to setPriority. HIGH is the only
     * value.
     */
    public enum Priority {
        HIGH(Notification.PRIORITY_HIGH);

        protected final int mValue;

        Priority(int value) {
            mValue = value;
        }
    }

    public static Notification.Builder getNotificationBuilder(String title, String text, List<String> urls, Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists is allowed, so this runs on every build. The
            // channel name comes from resources.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        Intent intent = new Intent(context, PrireRoActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a running PrireRoActivity, which then receives this
        // intent through onNewIntent instead of a new instance starting.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (urls != null && !urls.isEmpty()) {
            // Copied into an ArrayList because putStringArrayListExtra takes that type. A null or
            // empty list adds no extra.
            intent.putStringArrayListExtra("notification_urls", new ArrayList<>(urls));
        }
        // A distinct request code per notification keeps each one's urls
        PendingIntent pendingIntent = PendingIntent.getActivity(context, mNextId.incrementAndGet(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The small icon is the app's own icon. BigTextStyle lets long text expand, and
        // auto-cancel removes the notification when tapped.
        return builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    public static void displayNotification(int id, Notification notification, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }

    /**
     * Posts under a new id; a null notification (its actions already ran) is ignored
     */
    public static void displayNotification(Notification notification, Context context) {
        if (notification != null) {
            displayNotification(mNextId.incrementAndGet(), notification, context);
        }
    }

    public static void displayNotification(Priority priority, String title, String body, Context context) {
        // No URLs are attached, so tapping only brings the activity back.
        Notification notification = getNotificationBuilder(title, body, null, context)
                .setPriority(priority.mValue)
                .build();
        displayNotification(notification, context);
    }
}
