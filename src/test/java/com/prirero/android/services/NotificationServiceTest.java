package com.prirero.android.services;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.services.gcm.CloudMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import androidx.test.platform.app.InstrumentationRegistry;

import java.util.HashMap;
import java.util.Map;

public class NotificationServiceTest extends AppTestCase {

    @Test
    public void localNotificationsAndPushesAreShown() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);

        // a local notification doc is scheduled through the config's source, and shown when due
        Map<String, Object> doc = new HashMap<>();
        doc.put("fp_type", "local_notification");
        doc.put("title", "Keynote soon");
        doc.put("notify_date", (int) (System.currentTimeMillis() / 1000) + 3600);
        PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().create(doc);
        waitFor("the alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        Intent due = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mActivity);
        Robolectric.buildService(NotificationService.class, due).create().startCommand(0, 1);
        assertTrue(shown("Keynote soon"));

        // a legacy push names a notification the node holds
        Intent push = push();
        push.putExtra("payload", "{\"eid\":\"expo17\",\"type\":\"urls\",\"pnid\":\"pn1\"}");
        push.putExtra("notification", "{}");
        deliver(push);
        waitFor("the push notification", () -> shown("Keynote moved"));

        // an event removal push removes the event and tells why
        deliver(push().putExtra("json_content", "{\"notification_type\":\"event_removal\",\"eid\":\"expo17\",\"pid\":\"p_anna\","
                + "\"data\":{\"post_removal_message\":{\"title\":\"Removed\",\"body\":\"The event is over\"}}}"));
        waitFor("the removal message", () -> shown("Removed"));
        assertNull(PrireRoApplication.getInstance().getActiveEvent());
    }

    private static boolean shown(String title) {
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return true;
        }
        return false;
    }

    private static Intent push() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.prirero.android");
    }

    /** Broadcasts the push as the push service does and runs the service the receiver starts. */
    private void deliver(Intent push) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(push, null);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(CloudMessagingService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(CloudMessagingService.class, started).create().startCommand(0, 1);
    }
}
