/*
 * Walks the activity through three storage states in turn, expecting a dialog fragment for each:
 * removed storage at launch, mounted but nearly full storage after a stop and start, then a
 * media-eject broadcast.
 */
package com.prirero.android;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import androidx.test.platform.app.InstrumentationRegistry;

public class StorageDialogsTest extends AppTestCase {

    @Test
    public void missingEjectedOrFullStorageIsShown() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        startApp();
        assertNotNull(fragment("no_sd_card"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Replaces the roomy stats registered in startNode with 100 free blocks of 1000.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 100, 100);
        // The stop and start pair gives the activity the chance to see the new stats before the
        // insufficient-storage fragment is expected.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(mActivity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(mActivity);
        idle();
        assertNotNull(fragment("insufficient_storage"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        idle();
        assertNotNull(fragment("sd_card_ejected"));
    }
}
