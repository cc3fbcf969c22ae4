package com.prirero.android.fragments;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;

import org.junit.Test;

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
        PrireRoApplication.getInstance().getCouchbaseManager().getDatabase("dbdev-ev-expo17").getDocument("m_3").putProperties(message);
        waitFor("the new message", () -> shows(screen, "Coffee after the keynote?"));
        assertTrue(shows(screen, "p_carl"));
    }
}
