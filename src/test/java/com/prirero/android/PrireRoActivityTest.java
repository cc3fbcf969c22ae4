/*
 * Starts the activity with no event activated and expects the login fragment and its activation
 * layout once the main looper has run.
 */
package com.prirero.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrireRoActivityTest {

    @Test
    public void startsOnTheLoginScreenWithNoEvent() throws Exception {
        PrireRoActivity activity = Robolectric.buildActivity(PrireRoActivity.class).setup().get();
        // Fifty rounds of idling with 50 ms sleeps give background work time to post back to the
        // main looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Fragment login = activity.getFragmentManager().findFragmentByTag("login");
        assertNotNull(login);
        assertNotNull(activity.findViewById(R.id.activation_layout));
    }
}
