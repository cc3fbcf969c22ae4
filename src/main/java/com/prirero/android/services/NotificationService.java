/*
 * Turns notification maps into system notifications or into AlarmManager alarms.
 * reloadLocalNotifications loads the list from the config document's source loader, cancels
 * earlier alarms, then sends each entry through processNotification. There, cancelled entries are
 * skipped, "processed" ones are shown at once, and ones with a future notify_date get an alarm.
 * That alarm restarts this service with the map marked processed, and onStartCommand then shows
 * it. The alarm request-code counter is also saved in preferences so that later cancels can still
 * reach the alarms.
 */
package com.prirero.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.NotificationHelper;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NotificationService extends Service {

    /**
     * Outer Intent extra holding a Bundle, which in turn holds the notification map under
     * BUNDLE_NOTIFICATION_KEY.
     */
    public static final String INTENT_BUNDLE_KEY = "params";
    public static final String BUNDLE_NOTIFICATION_KEY = "notification_params";
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = NotificationService.class.getSimpleName();

    protected final LocalBinder mLocalBinder = new LocalBinder();

    /**
     * Static counter used as the PendingIntent request code. Ids 1..N are the alarms scheduled
     * since the last cancel, and cancelAllNotifications counts back down to 0. N is also kept in
     * the preferences, as the alarms outlive the process.
     */
    private static int lastScheduledMessageId = 0;
    private static final String LAST_SCHEDULED_ID_PREF = "notification_last_scheduled_id";

    /**
     * Set in onCreate. Scheduling and cancelling need the service to have been created first.
     */
    protected AlarmManager mAlarmManager;

    public NotificationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            Bundle params = intent.getBundleExtra(INTENT_BUNDLE_KEY);
            Map<String, Object> notification = (Map<String, Object>) params.getSerializable(BUNDLE_NOTIFICATION_KEY);

            processNotification(notification);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to process notification to display", e);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    /**
     * Uses the larger of the in-memory and saved counters, so the cancel still works after the
     * process restarted and the static value went back to 0. Example: static 0 and saved 7 cancel
     * request codes 7 down to 1. The rebuilt intent differs from the scheduled ones only in
     * extras, which PendingIntent matching ignores.
     */
    protected void cancelAllNotifications() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        lastScheduledMessageId = Math.max(lastScheduledMessageId, prefs.getInt(LAST_SCHEDULED_ID_PREF, 0));
        while (lastScheduledMessageId > 0) {
            // Cancel on AlarmManager
            Intent intent = new Intent(NotificationService.this, NotificationService.class);
            PendingIntent pendingIntent = PendingIntent.getService(this, lastScheduledMessageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mAlarmManager.set(AlarmManager.RTC_WAKEUP, 0, pendingIntent);
            mAlarmManager.cancel(pendingIntent);

            lastScheduledMessageId--;
        }
        // Once all alarms are cancelled, the saved counter goes back to 0 and the next schedule
        // uses request code 1.
        prefs.edit().putInt(LAST_SCHEDULED_ID_PREF, 0).apply();
    }


    protected Notification createNotification(Map<String, Object> params){
        return createNotification(params, this);
    }

    /**
     * Returns null, after running the URL actions directly, when the app is in the foreground and
     * DeviceHelper.isKitKat() is true. Otherwise it builds the notification.
     */
    public static Notification createNotification(Map<String, Object> params, Context context) {

        Notification notification = null;

        List<String> urls = CouchTyper.toList(params.get("urls"));

        if(PrireRoActivity.mIsAppForeground &&  DeviceHelper.isKitKat()) {
            NavEventsUtils.runActions(urls);
            notification=null;
        } else {

            RenderValues rm = new RenderValues();

            String appName = context.getString(R.string.app_name);
            // The subtitle falls back to "text" and the title to the app name. Both are rendered
            // with Mustache against a fresh RenderValues.
            String subtitle = params.get("subtitle") != null ? (String) params.get("subtitle") : (String) params.get("text");
            String title = MustacheHelper.execute(params.get("title") != null ? (String) params.get("title") : appName, rm);

            Notification.Builder notificationBuilder =
                    NotificationHelper.getNotificationBuilder(title, subtitle != null ? MustacheHelper.execute(subtitle, rm) : "", urls, context);


            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Only the key's presence matters: any non-null value, even false, turns on sound,
            // vibration or the LED.
            if (params.get("sound") != null)
                notificationBuilder.setSound(defaultSound);

            // wait 200ms, vibrate 200ms, pause 200ms, vibrate 200ms
            if (params.get("vibrate") != null)
                notificationBuilder.setVibrate(new long[]{200, 200, 200, 200});

            // White LED, on for 200 ms and off for 200 ms.
            if (params.get("led") != null)
                notificationBuilder.setLights(Color.parseColor("#FFFFFF"), 200, 200);

            notification = notificationBuilder.build();
        }

        return notification;
    }


    // Show Notification
    public void displayNotification(int notificationId, Notification notification) {
        NotificationHelper.displayNotification(notificationId, notification, this);
    }

    protected void displayNotification(Notification notification) {
        NotificationHelper.displayNotification(notification, this);
    }

    /**
     * Checks run in order: cancelled, then processed, then a future notify_date. Example: with no
     * status and notify_date 60 seconds past now, the entry is scheduled. A past date, or no date,
     * is skipped. A notify_date that is not an Integer throws, and that is caught and logged.
     */
    public void processNotification(Map<String, Object> info) {
        try {
            String status = (String) info.get("status");

            // First: check if the entire notification is canceled
            if (status != null && status.equalsIgnoreCase("cancelled")) {
                return;
            }

            // Both sides are in epoch seconds.
            long currentTs = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            Integer notificationSeconds = (Integer) info.get("notify_date");

            boolean processed = (status != null && status.equalsIgnoreCase("processed"));


            // Entries marked processed are shown whatever their date. This is how an alarm
            // delivers a scheduled entry.
            if (processed) {
                displayNotification(createNotification(info));
            } else if (notificationSeconds != null && notificationSeconds.intValue() > currentTs) {
                scheduleNotification(info);
            } else {
                PrireRoLog.w(TAG, "Notification expired or no information available, skipping ... " + info);
            }
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to process notification! Error given: " + e.getMessage(), e);
        }
    }

    protected void scheduleNotification(Map<String, Object> params) {
        // notify_date in seconds becomes milliseconds for the RTC_WAKEUP trigger time.
        long notificationTs = TimeUnit.SECONDS.toMillis(((Integer) params.get("notify_date")).intValue());

        // Marked processed so that when the alarm fires, processNotification displays the entry
        // instead of scheduling it again.
        params.put("status", "processed");

        PrireRoEvent event = mApp.getActiveEvent();
        params.put("eid", event != null ? event.getEventId() : "");

        if (params != null && params.get("title") != null) {
            // The title is rendered now, at schedule time. createNotification renders it again
            // when the alarm fires.
            params.put("title", MustacheHelper.execute((String) params.get("title"), new RenderValues()));
        }

        Bundle bundle = new Bundle();
        // The map must be a Serializable implementation for this cast to succeed.
        bundle.putSerializable(BUNDLE_NOTIFICATION_KEY, (Serializable) params);

        Intent intent = new Intent(NotificationService.this, NotificationService.class);
        intent.putExtra(INTENT_BUNDLE_KEY, bundle);

        // Incremented before use, so request codes start at 1. The counter is saved before the
        // alarm is set, so cancelAllNotifications can find it. A distinct code per alarm keeps
        // these otherwise equal intents separate; reusing a code would overwrite the earlier
        // extras through FLAG_UPDATE_CURRENT.
        lastScheduledMessageId++;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(LAST_SCHEDULED_ID_PREF, lastScheduledMessageId).apply();
        PendingIntent pendingIntent = PendingIntent.getService(this, lastScheduledMessageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mAlarmManager.set(AlarmManager.RTC_WAKEUP, notificationTs, pendingIntent);
    }

    /**
     * Renders the event template and broadcasts the result as the "target" extra. A rendering
     * failure is logged and nothing is sent.
     */
    protected static void runEvent(String event, Context ctx) {
        RenderValues rm = new RenderValues();

        try {
            String target = MustacheHelper.execute(event, rm);

            Intent intent = new Intent("com.prirero.android.EXECUTE_PRIRERO_FUNCTION");
            intent.putExtra("target", target);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to execute target!", e);
        }
    }


    public void displayNotification(int notificationId, Map<String, Object> info) {
        displayNotification(notificationId, createNotification(info));
    }

    /**
     * When local notifications are disabled, nothing is cancelled or scheduled. The cancel happens
     * inside the loader callback, so old alarms stay until the source has loaded.
     */
    public void reloadLocalNotifications(ConfigDocument cfg){

        if(cfg != null && cfg.isLocalNotificationsEnabled()){

            cfg.getLocalNotificationsSourceLoader().loadSource(new SourceConsumer() {
                @Override
                public void onSourceLoaded(List<Map<String, Object>> rawNotifications) {

                    // On Samsung devices keep at most 400 local notifications
                    List<Map<String, Object>> list = "samsung".equalsIgnoreCase(Build.MANUFACTURER) ?
                            rawNotifications.size() > 400 ? rawNotifications.subList(0, 400) : rawNotifications : rawNotifications;

                    // Cancelling first resets the counter, so the new alarms reuse request codes
                    // from 1.
                    cancelAllNotifications();
                    processNotifications(list);
                }
            });

        }

    }

    public void reloadLocalNotifications(){
        PrireRoEvent event = mApp.getActiveEvent();
        reloadLocalNotifications(event != null ? event.getConfigDoc() : null);
    }

    /**
     * Each entry is either a container with a list under the LocalNotification fp_type key, which
     * is unpacked one level, or a single notification.
     */
    private void processNotifications(List<Map<String, Object>> rawNotifications) {

        for (Map<String, Object> rawNotification : rawNotifications) {

            String localNotificationKey = PrireRoApi.FpType.LocalNotification.fpType;

            if (rawNotification.containsKey(localNotificationKey)) {

                // document holding a list of notifications

                Object localNotifications = rawNotification.get(localNotificationKey);
                List<Map<String, Object>> notifications = CouchTyper.toList(localNotifications);

                for (Map<String, Object> notification : notifications) {
                    processNotification(notification);
                }

            } else { // found a real notification

                processNotification(rawNotification);

            }
        }
    }

    /**
     * Hands same-process clients this service instance. getService is package-private.
     */
    public class LocalBinder extends Binder{
        NotificationService getService(){
            return NotificationService.this;
        }
    }

}
