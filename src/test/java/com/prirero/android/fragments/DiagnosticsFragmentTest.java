/*
 * Walks the diagnostics screen after sync. The screen covers the home with a white background and
 * shows both stream rows in a "name - count/count" form, along with the node's version. Its rows
 * flush replications with a toast and push a device status document that must reach the node's
 * inquiry database. Its switches turn app logging on and override the directory service URL
 * through a dialog, which is saved to preferences. Its last row swaps it for the events list.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.couchbase.lite.QueryRow;
import com.prirero.android.AppTestCase;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.utils.PrireRoLog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class DiagnosticsFragmentTest extends AppTestCase {

    @Test
    public void showsStreamsAndNodeFlushesAndSetsSwitches() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        clickMenuRow("Diagnostics");
        View v = fragment("diagnostics").getView();
        assertEquals("covers the home", Color.WHITE, ((ColorDrawable) v.getBackground()).getColor());
        // A text such as "idle - 3/5" matches: a word, a spaced dash, and two counts joined by a
        // slash.
        waitFor("stream rows and node identity", () -> text(v, R.id.globaldownstream).matches("\\w+ - \\d+/\\d+")
                && text(v, R.id.upstream).matches("\\w+ - \\d+/\\d+") && text(v, R.id.nodeversion).equals("node-standin/1.0"));

        tapRow(v, "Flush all replications");
        assertEquals("Flushing All Replications...", ShadowToast.getTextOfLatestToast());
        tapRow(v, "Send device status");
        Database inq = mNode.getDatabase("dbnode-evinq-expo17");
        // Scans every document of the node's database, since the status document's id is not known
        // here and only its fp_type marks it.
        waitFor("the device status doc on the node", () -> {
            for (QueryRow row : inq.createAllDocumentsQuery().run()) {
                if ("device_status".equals(row.getDocument().getProperty("fp_type"))) return true;
            }
            return false;
        });

        ((SwitchCompat) v.findViewById(R.id.app_logs_switch)).setChecked(true);
        waitFor("app logs on", PrireRoLog::isShowAppLogs);

        ((SwitchCompat) v.findViewById(R.id.activate_ds_override)).setChecked(true);
        // Turning the override switch on opens the URL dialog, and idling lets it appear before it
        // is fetched as the latest dialog.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("http://127.0.0.1:9/ds");
        // The entered text becomes the directory URL only once the positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://127.0.0.1:9/ds", DirectoryService.getDsUrl());
        assertEquals("http://127.0.0.1:9/ds", text(v, R.id.ds_url));
        // Besides the URL held by DirectoryService, a preference flag records that the override is
        // on.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("ds_override", false));

        tapRow(v, "Events list");
        waitFor("the events list in place of the diagnostics", () -> fragment("events") != null && fragment("diagnostics") == null);
    }

    /** Taps the row that reads this. */
    private static void tapRow(View root, String words) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, words, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    /**
     * Reads a TextView's text by id; a view of another type at that id throws ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
