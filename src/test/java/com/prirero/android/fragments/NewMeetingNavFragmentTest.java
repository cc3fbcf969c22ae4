/*
 * Fills in the new-meeting form and checks the meeting documents it saves in the active event's
 * device database. The first meeting takes a participant, a duration and a free slot. The second
 * sets no time and must start near now. The last case copies the nav document without its
 * durations under a new id and expects an empty slot list. pick drives the participants
 * autocomplete, and meeting finds a saved meeting by participant id.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.couchbase.lite.Database;
import com.couchbase.lite.QueryRow;
import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NewMeetingNavFragmentTest extends AppTestCase {

    @Test
    public void meetingWithAParticipantDurationAndFreeSlotIsSaved() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        View screen = openNav("nav_newmeeting").getView();
        pick(screen, "Carl");

        screen.findViewById(R.id.duration_container).performClick();
        idle();
        ListView durations = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 in the duration dialog's list; the 3600 seconds asserted below show that this
        // item is one hour.
        durations.performItemClick(null, 1, 1);
        // Carl's meeting at 09:00 takes the middle hour of the 08:00-11:00 window
        screen.findViewById(R.id.start_date_container).performClick();
        idle();
        ListView slots = (ListView) fragment("schedule").getView();
        // A one-hour meeting around Carl's 09:00 hour in the 08:00-11:00 window leaves two free
        // slots. Position 1 picks the second of them.
        waitFor("the free slots", () -> slots.getAdapter().getCount() == 2);
        slots.performItemClick(null, 1, 1);
        idle();
        screen.findViewById(R.id.create_meeting_button).performClick();
        waitFor("the meeting saved", () -> meeting("p_carl") != null);
        assertEquals(3600, meeting("p_carl").get("duration"));
        assertEquals(1505296800, meeting("p_carl").get("start_timestamp"));
        waitFor("the meeting screen closed", () -> fragment("nav_newmeeting") == null);

        // a meeting created with no time picked starts at the time the form shows: now
        screen = openNav("nav_newmeeting").getView();
        pick(screen, "Ben");
        screen.findViewById(R.id.create_meeting_button).performClick();
        waitFor("the meeting with Ben saved", () -> meeting("p_ben") != null);
        // Seconds, matching the unit of start_timestamp; the 600-second tolerance covers the time
        // between the form opening and this check.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(now - ((Number) meeting("p_ben").get("start_timestamp")).longValue()) < 600);
        waitFor("the meeting screen closed", () -> fragment("nav_newmeeting") == null);

        // a meeting nav without durations: the date tapped with no duration lists no slots
        Database db = PrireRoApplication.getInstance().getCouchbaseManager().getDatabase("dbdev-ev-expo17");
        Map<String, Object> nav = new HashMap<>(db.getDocument("nav_newmeeting").getProperties());
        // Dropping _id and _rev lets the copied properties be stored as a new document. Dropping
        // durations_list gives a nav with no durations.
        nav.keySet().removeAll(Arrays.asList("_id", "_rev", "durations_list"));
        db.getDocument("nav_newmeeting_noduration").putProperties(nav);
        openNav("nav_newmeeting_noduration").getView().findViewById(R.id.start_date_container).performClick();
        // Running pending transactions makes the schedule fragment exist before an observer is
        // attached to its adapter.
        mActivity.getFragmentManager().executePendingTransactions();
        boolean[] listed = {false};
        ((NewMeetingScheduleFragment) fragment("schedule")).mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                listed[0] = true;
            }
        });
        waitFor("the slot list", () -> listed[0]);
        assertEquals(0, ((ListView) fragment("schedule").getView()).getCount());
    }

    /** Types the name into the participants field and picks its one suggestion. */
    private void pick(View screen, String name) throws Exception {
        AutoCompleteTextView pax = (AutoCompleteTextView) screen.findViewById(R.id.tenants_input);
        // Setting the text inside the condition reruns the filter on each poll, until the adapter
        // holds exactly one suggestion.
        waitFor(name + " suggested", () -> {
            pax.setText(name);
            return pax.getAdapter().getCount() == 1;
        });
        ListView dropDown = new ListView(mActivity);
        dropDown.setAdapter(pax.getAdapter());
        // The field's item-click listener is called directly, with a new ListView over the same
        // adapter as the parent, to select position 0.
        pax.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
    }

    private Map<String, Object> meeting(String pid) throws Exception {
        for (QueryRow row : PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().getDatabase().createAllDocumentsQuery().run()) {
            Map<String, Object> doc = row.getDocument().getProperties();
            // meet_1 is the event's own meeting with Carl
            if ("meeting".equals(doc.get("fp_type")) && !"meet_1".equals(doc.get("_id")) && String.valueOf(doc.get("tenants")).contains(pid)) return doc;
        }
        return null;
    }
}
