package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ActivateScanFragmentTest extends AppTestCase {

    @Test
    public void scannedActivationCodeActivatesTheEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        startApp();
        waitFor("the login screen", () -> fragment("login") != null);
        mActivity.findViewById(R.id.scan_icon).performClick();
        waitFor("the camera", () -> fragment("scan_qrcode") != null && camera() != null);

        Camera.Size size = camera().getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("prirero://act?EXP4711", BarcodeFormat.QR_CODE, size.width, size.height);
        final byte[] frame = new byte[size.width * size.height];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        waitFor("the scanned code's activation", () -> {
            if (camera() != null) {
                // a one-shot callback gets one frame; the app sets it again once that frame is scanned
                shadowOf(camera()).invokePreviewCallback(frame);
                camera().setOneShotPreviewCallback(null);
            }
            return fragment("sync") != null;
        });
        waitFor("the event's home screen", () -> fragment("home") != null && fragment("sync") == null);
        assertEquals("p_anna", PrireRoApplication.getInstance().getActiveEvent().getPersonId());
    }

    private Camera camera() {
        ScanNavFragment scan = (ScanNavFragment) fragment("scan_qrcode");
        return scan == null || scan.mView == null || scan.mView.getViewHolder().cameraPreview == null ? null : scan.mView.getViewHolder().cameraPreview.mCamera;
    }
}
