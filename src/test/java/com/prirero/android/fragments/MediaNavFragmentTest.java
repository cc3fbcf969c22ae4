package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.prirero.android.AppTestCase;
import com.prirero.android.R;

import org.junit.Test;

public class MediaNavFragmentTest extends AppTestCase {

    @Test
    public void playTapOpensThePlayerOnTheRecording() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        ImageView gone = (ImageView) openNav("nav_media_gone").getView().findViewById(R.id.icon_play);
        assertEquals(R.drawable.media_state_initial, shadowOf(gone.getDrawable()).getCreatedFromResId());
        gone.performClick();
        waitFor("the not-found icon", () -> shadowOf(gone.getDrawable()).getCreatedFromResId() == R.drawable.media_state_not_found);
        openNav("nav_media").getView().findViewById(R.id.icon_play).performClick();
        waitFor("the player", () -> fragment("media_player") != null && fragment("media_player").isResumed());
        assertFalse(fragment("nav_media").isAdded());
    }
}
