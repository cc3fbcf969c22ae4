/*
 * Drives the loading screen through a nav action and checks that the download it starts writes a
 * non-empty cache file and ends with the progress bar at 100. A lifecycle callback on the
 * activity's fragment manager captures the LoadingFragment's view when it is created, because the
 * wait only ends once the nav fragment is gone.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.prirero.android.AppTestCase;
import com.prirero.android.R;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.utils.RenderValues;

import org.junit.Test;

import java.io.File;

public class LoadingFragmentTest extends AppTestCase {

    @Test
    public void downloadsTheFileShowingProgress() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        // A one-element array lets the anonymous callback store the view where the test can read
        // it afterwards.
        View[] screen = new View[1];
        mActivity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof LoadingFragment) screen[0] = v;
            }
        }, false);
        NavEventsUtils.runAction("prirero://nav?{\"id\":\"nav_downloading\"}", new RenderValues());
        File file = new File(mActivity.getCacheDir(), "dbdev-ev-expo17");
        waitFor("the download done", () -> screen[0] != null && fragment("nav_downloading") == null && file.length() > 0);
        assertEquals(100, ((ProgressBar) screen[0].findViewById(R.id.definite_circle_bar)).getProgress());
    }
}
