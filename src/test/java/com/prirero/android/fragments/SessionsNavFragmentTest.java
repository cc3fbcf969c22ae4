package com.prirero.android.fragments;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.prirero.android.AppTestCase;

import org.junit.Test;

public class SessionsNavFragmentTest extends AppTestCase {

    @Test
    public void sessionsListShowsMasterRegularAndTrackSessions() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        View screen = openNav("nav_sessions").getView();
        // Waits for one title of each session kind the test name lists.
        waitFor("the sessions", () -> shows(screen, "Opening keynote") && shows(screen, "Designing for events") && shows(screen, "Data at the edge"));
        assertTrue(shows(screen, "Hall A"));
    }
}
