/*
 * Checks the play button of two media navs. One whose recording cannot be found switches its icon
 * from the initial drawable to the not-found drawable. One whose cache directory cannot be created
 * still opens the player, which replaces the nav, toasts the failure and hides its spinner.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.prirero.android.AppTestCase;
import com.prirero.android.R;
import com.prirero.android.helpers.FileHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MediaNavFragmentTest extends AppTestCase {

    @Test
    public void playTapOpensThePlayerOnTheRecording() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        ImageView gone = (ImageView) openNav("nav_media_gone").getView().findViewById(R.id.icon_play);
        assertEquals(R.drawable.media_state_initial, shadowOf(gone.getDrawable()).getCreatedFromResId());
        gone.performClick();
        waitFor("the not-found icon", () -> shadowOf(gone.getDrawable()).getCreatedFromResId() == R.drawable.media_state_not_found);
        // the recording is cached, but the cache directory can't be made: the player says so
        assertTrue(new File(FileHelper.getCacheRoot(mActivity), "url_cache").createNewFile());
        openNav("nav_media").getView().findViewById(R.id.icon_play).performClick();
        waitFor("the player", () -> fragment("media_player") != null && fragment("media_player").isResumed());
        assertFalse(fragment("nav_media").isAdded());
        waitFor("the error", () -> "Error - The operation failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, fragment("media_player").getView().findViewById(R.id.loading_progressBar).getVisibility());
    }
}
