package com.prirero.android.fragments;

import static org.junit.Assert.assertTrue;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;

import org.junit.Test;

public class SyncFragmentTest extends AppTestCase {

    @Test
    public void firstSyncOpensTheEventsHomeScreen() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        assertTrue(PrireRoApplication.getInstance().getActiveEvent().isInitialLoadCompleted());
    }
}
