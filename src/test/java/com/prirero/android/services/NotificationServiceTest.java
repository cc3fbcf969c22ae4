/*
 * Checks how the app shows notifications. Local notification documents must schedule alarms and
 * show a notification when an alarm's intent reaches NotificationService. A cancelled document
 * must drop its alarm even after the service's static id counter is reset. Legacy pushes and
 * event-removal pushes go through the package's push broadcast and CloudMessagingService. The test
 * then checks that a reload without an active event schedules nothing, and that ThreadManager's
 * executors still run serial tasks after a shutdown and restart made while the pool is busy. The
 * shown and deliver helpers find notifications by title and run the service that a push broadcast
 * starts.
 */
package com.prirero.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.couchbase.lite.Document;
import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.ThreadManager;
import com.prirero.android.services.gcm.CloudMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NotificationServiceTest extends AppTestCase {

    @Test
    public void localNotificationsAndPushesAreShown() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        Application app = RuntimeEnvironment.getApplication();
        // Scheduled alarms are read through this manager's shadow, both to wait for scheduling and
        // to take the due intent.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);

        // a local notification doc is scheduled through the config's source, and shown when due
        Map<String, Object> doc = new HashMap<>();
        doc.put("fp_type", "local_notification");
        doc.put("title", "Keynote soon");
        // notify_date is in epoch seconds, cast to int: now plus 3600, which is one hour ahead.
        doc.put("notify_date", (int) (System.currentTimeMillis() / 1000) + 3600);
        PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().create(doc);
        waitFor("the alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);

        // a second one is scheduled too; once it is cancelled in a new process (counter back at 0),
        // the reload cancels its alarm
        doc = new HashMap<>();
        doc.put("fp_type", "local_notification");
        doc.put("title", "Lunch soon");
        doc.put("notify_date", (int) (System.currentTimeMillis() / 1000) + 7200);
        // create returns the saved properties, and the new document's id is taken from "_id" so
        // the document can be edited later.
        String lunch = (String) PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().create(doc).get("_id");
        waitFor("two alarms", () -> shadowOf(alarms).getScheduledAlarms().size() == 2);
        // lastScheduledMessageId is a static field, so setInt(null, 0) resets it the way a new
        // process would start it.
        Field counter = NotificationService.class.getDeclaredField("lastScheduledMessageId");
        counter.setAccessible(true);
        counter.setInt(null, 0);
        Document lunchDoc = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().getDatabase().getDocument(lunch);
        // Only status changes. The rest of the revision is copied from the current properties.
        Map<String, Object> cancelled = new HashMap<>(lunchDoc.getProperties());
        cancelled.put("status", "cancelled");
        lunchDoc.putProperties(cancelled);
        waitFor("one alarm", () -> shadowOf(alarms).getScheduledAlarms().size() == 1);

        // Takes the intent saved in the remaining alarm's PendingIntent, which is the one that
        // would start NotificationService when due.
        Intent due = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // Pausing the activity first puts the app in the background before the service handles the
        // due intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mActivity);
        // Creates the service with that intent and delivers one start with flags 0 and startId 1.
        Robolectric.buildService(NotificationService.class, due).create().startCommand(0, 1);
        assertTrue(shown("Keynote soon"));

        // a legacy push names a notification the node holds
        Intent push = push();
        // The payload names an event, a type and the notification id pn1. The title "Keynote
        // moved" comes from the notification the node holds, not from the push.
        push.putExtra("payload", "{\"eid\":\"expo17\",\"type\":\"urls\",\"pnid\":\"pn1\"}");
        push.putExtra("notification", "{}");
        deliver(push);
        waitFor("the push notification", () -> shown("Keynote moved"));

        // an event removal push removes the event and tells why
        deliver(push().putExtra("json_content", "{\"notification_type\":\"event_removal\",\"eid\":\"expo17\",\"pid\":\"p_anna\","
                + "\"data\":{\"post_removal_message\":{\"title\":\"Removed\",\"body\":\"The event is over\"}}}"));
        waitFor("the removal message", () -> shown("Removed"));
        assertNull(PrireRoApplication.getInstance().getActiveEvent());

        // reloading notifications (diagnostics, a script) without an event reloads nothing
        int scheduled = shadowOf(alarms).getScheduledAlarms().size();
        Robolectric.buildService(NotificationService.class).create().get().reloadLocalNotifications();
        idle();
        assertEquals(scheduled, shadowOf(alarms).getScheduledAlarms().size());

        // the executors stop and come back as the removal stopped them, now while a serial task
        // waits in the busy pool's queue: later serial tasks still run
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadManager.getThreadPoolExecutor();
        CountDownLatch hold = new CountDownLatch(1);
        // One task per core thread blocks on a latch that is never counted down, so every core
        // thread is busy and the serial task below has to wait in the queue.
        for (int i = 0; i < pool.getCorePoolSize(); i++) {
            pool.execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    // stopped with the pool
                }
            });
        }
        ThreadManager.getSerialExecutor().execute(() -> { });
        // Shuts down and restarts the executors while those tasks are blocked and the serial task
        // is still queued.
        ThreadManager.shutDownExecutors();
        ThreadManager.initializeExecutors();

        CountDownLatch ran = new CountDownLatch(1);
        // A new serial task must run within five seconds, so the restarted serial executor is not
        // stuck behind the task left in the old queue.
        ThreadManager.getSerialExecutor().execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    /**
     * Checks every notification the shadow NotificationManager holds and compares EXTRA_TITLE with
     * the given title.
     */
    private static boolean shown(String title) {
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return true;
        }
        return false;
    }

    private static Intent push() {
        // A push broadcast uses the c2dm RECEIVE action with the app's package as its category.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.prirero.android");
    }

    /** Broadcasts the push as the push service does and runs the service the receiver starts. */
    private void deliver(Intent push) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(push, null);
        idle();
        // Skips services that the broadcast started other than CloudMessagingService. There must
        // be one such start in the queue.
        Intent started = shadowOf(app).getNextStartedService();
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(CloudMessagingService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // Runs the service with the intent it was started with, as one start with flags 0 and
        // startId 1.
        Robolectric.buildService(CloudMessagingService.class, started).create().startCommand(0, 1);
    }
}
