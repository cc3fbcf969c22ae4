/*
 * Opens the scan nav with the camera feature and permission granted and feeds the camera's preview
 * callback a frame holding a QR code. The scan's events must then open the persons nav. A second
 * open, with the ShutterCamera shadow marked busy, must toast the camera failure and hide the
 * spinner. camera and qrFrame are package-visible statics.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prirero.android.AppTestCase;
import com.prirero.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The camera shadow comes from CameraNavFragmentTest, which holds the sBusy flag set below.
 */
@Config(shadows = CameraNavFragmentTest.ShadowShutterCamera.class)
public class ScanNavFragmentTest extends AppTestCase {

    @Test
    public void scannedBadgeRunsTheScanEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The feature and the permission are set before startApp.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        startApp();
        activateAndSync("EXP4711");
        openNav("nav_scan");
        waitFor("the camera", () -> camera() != null);

        shadowOf(camera()).invokePreviewCallback(qrFrame("p_ben", camera()));
        waitFor("the scan event's screen", () -> fragment("nav_persons") != null);

        // opened again while another app holds the camera
        CameraNavFragmentTest.ShadowShutterCamera.sBusy = true;
        View busy = openNav("nav_scan").getView();
        waitFor("the camera's failure", () -> "Impossible to open the camera, please try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, busy.findViewById(R.id.loading_progressBar).getVisibility());
    }

    private Camera camera() {
        return camera((ScanNavFragment) fragment("nav_scan"));
    }

    /** The camera of a scan screen, once its preview has opened one. */
    static Camera camera(ScanNavFragment scan) {
        // The fragment, its view and the preview can each still be null while the screen opens.
        // Any null gives null, which the waits poll on.
        return scan == null || scan.mView == null || scan.mView.getViewHolder().cameraPreview == null ? null : scan.mView.getViewHolder().cameraPreview.mCamera;
    }

    /** A grey preview frame of the camera's size holding the text as a QR code. */
    static byte[] qrFrame(String text, Camera camera) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height];
        // One byte per pixel, row by row, so index i is column i % width of row i / width. With a
        // width of 4, i = 5 is column 1 of row 1. Dark modules become 0 and light ones 255.
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (code.get(i % size.width, i / size.width) ? 0 : 255);
        return frame;
    }
}
