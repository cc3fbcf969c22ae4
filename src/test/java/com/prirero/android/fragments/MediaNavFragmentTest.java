package com.prirero.android.fragments;

import static org.junit.Assert.assertFalse;

import com.prirero.android.AppTestCase;
import com.prirero.android.R;

import org.junit.Test;

public class MediaNavFragmentTest extends AppTestCase {

    @Test
    public void playTapOpensThePlayerOnTheRecording() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        openNav("nav_media").getView().findViewById(R.id.icon_play).performClick();
        waitFor("the player", () -> fragment("media_player") != null && fragment("media_player").isResumed());
        assertFalse(fragment("nav_media").isAdded());
    }
}
