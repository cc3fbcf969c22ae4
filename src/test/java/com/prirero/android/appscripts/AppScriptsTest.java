package com.prirero.android.appscripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.models.AppScripts;
import com.prirero.android.utils.RenderValues;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class AppScriptsTest extends AppTestCase {

    /**
     * Null when the doc is missing or the read fails, so waitFor can poll it.
     */
    public static Map<String, Object> doc(String id) {
        try {
            return PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().get(Map.class, id);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void eventScriptsRunWithTheirContext() throws Exception {
        // The controller is kept so the test can stop and start the activity later.
        ActivityController<PrireRoActivity> controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
        mActivity = controller.get();
        activateAndSync("EXP4711");

        // _on_load: timers, require, db view/insert/get/request, settings, i18n, device
        waitFor("the load script's docs", () -> doc("as_read") != null);
        Map<String, Object> load = doc("as_load");
        // Compared as one string, so a failure shows all six values together.
        assertEquals("[3, help@example.org, Agenda, android, object, expo17,p_anna,EXP]", String.valueOf(java.util.Arrays.asList(load.get("sessions"),
                load.get("email"), load.get("title"), load.get("platform"), load.get("pax"), load.get("event"))));
        Map<String, Object> read = doc("as_read");
        assertEquals("[Agenda, 200]", String.valueOf(java.util.Arrays.asList(read.get("title"), read.get("status"))));
        // Null shows that the cleared timeout never fired.
        assertNull("a cleared timeout ran", doc("as_cleared"));

        // db.list: the design doc's list function formats the view's rows
        waitFor("the list script's doc", () -> doc("as_list") != null);
        assertEquals("3 descending: Data at the edge; Designing for events; Opening keynote", doc("as_list").get("list"));

        // _on_hide and _on_show, fired by the activity leaving and coming back; each of two
        // scripts gets the time spent in the foreground and in the background, and a node answer
        // with no content reaches the script as a success
        controller.stop();
        waitFor("the hide scripts' docs", () -> doc("as_hidden") != null && doc("as_hidden_more") != null);
        // Time spent in the foreground before the stop is above zero.
        assertNotEquals("0", doc("as_hidden").get("seconds"));
        // Both hide scripts must get the same figure.
        assertEquals(doc("as_hidden").get("seconds"), doc("as_hidden_more").get("seconds"));
        // A second in the background, so the show scripts get a non-zero background time.
        Thread.sleep(1000);
        controller.start();
        waitFor("the show scripts' node answers", () -> doc("as_shown") != null && doc("as_shown_more") != null);
        assertEquals(200, doc("as_shown").get("node"));
        assertEquals(204, doc("as_shown_more").get("node"));
        assertNotEquals("0", doc("as_shown").get("seconds"));
        assertEquals(doc("as_shown").get("seconds"), doc("as_shown_more").get("seconds"));

        // a nav whose data source script shows an alert; its button shares and dispatches a URL
        // that opens the welcome screen again
        mActivity.onBackPressed();
        waitFor("the welcome screen to close", () -> fragment("nav_welcome") == null);
        NavEventsUtils.runAction("prirero://nav?{\"id\":\"nav_scripts\"}", new RenderValues());
        waitFor("the script's alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welcome to Expo 2017", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the dispatched nav", () -> fragment("nav_welcome") != null);
        // The button's share starts a chooser from the application.
        Intent shared = shadowOf(PrireRoApplication.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());

        // _on_unload, when new sources replace the loaded ones
        Thread reload = new Thread(() -> AppScripts.getInstance().setSources(doc("appscripts")));
        reload.start();
        // Done only once the thread has ended and the unload script's doc exists.
        waitFor("the unload script's doc", () -> !reload.isAlive() && doc("as_unloaded") != null);
    }
}
