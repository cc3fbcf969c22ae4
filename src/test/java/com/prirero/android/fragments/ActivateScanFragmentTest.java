/*
 * Drives activation by QR scan. The test gives the app a camera feature and the camera permission,
 * then opens the scanner from the login screen. It feeds a preview frame holding an activation
 * link and checks that the sync screen and then the home screen follow, with the active event's
 * person id set. The frame is built once, against the first camera the scan fragment opens.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ActivateScanFragmentTest extends AppTestCase {

    @Test
    public void scannedActivationCodeActivatesTheEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The feature flag and the granted permission are set before startApp, so the app sees a
        // camera and its permission from its first start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        startApp();
        waitFor("the login screen", () -> fragment("login") != null);
        mActivity.findViewById(R.id.scan_icon).performClick();
        waitFor("the camera", () -> fragment("scan_qrcode") != null && camera() != null);

        final byte[] frame = ScanNavFragmentTest.qrFrame("prirero://act?EXP4711", camera());
        waitFor("the scanned code's activation", () -> {
            if (camera() != null) {
                // a one-shot callback gets one frame; the app sets it again once that frame is scanned
                shadowOf(camera()).invokePreviewCallback(frame);
                // Cleared after each push, so a frame is only delivered again once the app has
                // registered a new callback.
                camera().setOneShotPreviewCallback(null);
            }
            return fragment("sync") != null;
        });
        waitFor("the event's home screen", () -> fragment("home") != null && fragment("sync") == null);
        assertEquals("p_anna", PrireRoApplication.getInstance().getActiveEvent().getPersonId());
    }

    /**
     * Asks the scan fragment for its camera on every call instead of caching it, so each check
     * sees whichever camera is current.
     */
    private Camera camera() {
        return ScanNavFragmentTest.camera((ScanNavFragment) fragment("scan_qrcode"));
    }
}
