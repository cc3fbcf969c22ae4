/*
 * Checks that the open conversation screen follows the event database live. A message document
 * written straight to the local database appears with its sender, without the screen being
 * reopened. A copy of the screen whose data source lists no sources then checks that an empty
 * conversation still hides its loading spinner.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.couchbase.lite.Database;
import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConversationNavFragmentTest extends AppTestCase {

    @Test
    public void aMessageWrittenToTheEventDbShowsUpInTheOpenConversation() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        View screen = openNav("nav_conversation").getView();
        waitFor("the messages", () -> shows(screen, "See you at the keynote?"));
        Map<String, Object> message = new HashMap<>();
        message.put("fp_type", "mail");
        message.put("type", "conversationmessage");
        message.put("fp_owner", "p_anna");
        message.put("sender", "p_carl");
        message.put("timestamp", 1505220000);
        message.put("text", "Coffee after the keynote?");
        // The message is saved into the same local database the screen reads, which is how the
        // change reaches the open screen.
        PrireRoApplication.getInstance().getCouchbaseManager().getDatabase("dbdev-ev-expo17").getDocument("m_3").putProperties(message);
        waitFor("the new message", () -> shows(screen, "Coffee after the keynote?"));
        assertTrue(shows(screen, "p_carl"));

        // a conversation with no messages yet opens empty, its loading spinner gone
        Database db = PrireRoApplication.getInstance().getCouchbaseManager().getDatabase("dbdev-ev-expo17");
        Map<String, Object> nav = new HashMap<>(db.getDocument("nav_conversation").getProperties());
        // Without _id and _rev, the copied map can be saved as a new document.
        nav.keySet().removeAll(Arrays.asList("_id", "_rev"));
        // An empty source list gives the screen nothing to load, the case whose spinner is checked
        // below.
        nav.put("ds", Collections.singletonMap("source", Collections.emptyList()));
        db.getDocument("nav_conversation_new").putProperties(nav);
        View empty = openNav("nav_conversation_new").getView();
        idle();
        assertEquals(View.GONE, empty.findViewById(R.id.loading_progressBar).getVisibility());
    }
}
