/*
 * Exercises the camera screen end to end on a fixed 360x640 dp screen. A shadow camera delays
 * opening and returns a test-made JPEG from its shutter. A taken photo is checked against the
 * crosshairs window, then retaken, then replaced by a picked gallery image and confirmed, which
 * leads to the photo events' home screen. A second camera screen, copied from the first with a 2:3
 * crop, checks the cropped size for a picture lying across the preview and for one along it, and a
 * last opening with the camera busy checks the error toast and the hidden spinner. The shadow's
 * static fields carry the picture and the busy flag from the test to the camera.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import com.couchbase.lite.Database;
import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.ui.elements.CameraPreview;
import com.prirero.android.ui.elements.PaxCrosshairsView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The qualifiers fix the screen size, so the preview and crosshairs measure the same on each run,
 * and the shadow replaces Camera for every test in the class.
 */
@Config(qualifiers = "w360dp-h640dp", shadows = CameraNavFragmentTest.ShadowShutterCamera.class)
public class CameraNavFragmentTest extends AppTestCase {

    @Test
    public void takenPhotoCroppedPickedPhotoPreviewedAndDoneRunsThePhotoEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Registered as camera 0 with a 90 degree orientation, the rotation the tall screen's
        // second picture relies on.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        startApp();
        activateAndSync("EXP4711");
        View screen = openNav("nav_camera").getView();
        CameraNavFragment camera = (CameraNavFragment) fragment("nav_camera");
        PaxCrosshairsView crosshairs = camera.mView.getViewHolder().paxCrosshairsView;
        // The test needs both the crop rectangle and a measured preview, since the picture size
        // below is derived from the preview's measure.
        waitFor("the camera preview", () -> crosshairs.getCroppingCoordinates() != null
                && camera.mView.getViewHolder().cameraPreview.getMeasuredWidth() > 0);
        // the sensor's picture: landscape, at twice the preview's size
        CameraPreview preview = camera.mView.getViewHolder().cameraPreview;
        // Width and height are swapped and doubled, so a preview measured 720x1000 gives a
        // 2000x1440 landscape picture.
        ShadowShutterCamera.sPicture = jpeg(preview.getMeasuredHeight() * 2, preview.getMeasuredWidth() * 2);

        screen.findViewById(R.id.shutter_button).performClick();
        waitFor("the taken photo", () -> camera.mPhotoSelected);
        // The crop keeps the window at the picture's scale, twice the preview's, and the square
        // window gives equal sides; a 300 px wide window yields a 600x600 photo.
        int side = crosshairs.getCroppingCoordinates().width() * 2;
        assertEquals(side + "x" + side, camera.mUserPhotoBitmap.getWidth() + "x" + camera.mUserPhotoBitmap.getHeight());

        screen.findViewById(R.id.retake_button).performClick();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/1");
        // The picked image is served from this content URI as a 40x30 PNG, registered before the
        // library button so the pick result can be read at once.
        shadowOf(mActivity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));

        screen.findViewById(R.id.library_button).performClick();
        // The library button is expected to start an ACTION_PICK for a result, and the result is
        // fed back with the photo URI as its data.
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        waitFor("the photo preview", () -> camera.mPhotoSelected);
        assertTrue(screen.findViewById(R.id.preview_bar).isShown());

        screen.findViewById(R.id.done_button).performClick();
        waitFor("the photo events' screen", () -> fragment("nav_home1") != null);

        // a 2:3 crop window: a picture across the preview and one along it each keep just the window
        Database db = PrireRoApplication.getInstance().getCouchbaseManager().getDatabase("dbdev-ev-expo17");
        // _id and _rev are dropped from the copy, so the map can be saved as a new document under
        // another id.
        Map<String, Object> nav = new HashMap<>(db.getDocument("nav_camera").getProperties());
        nav.keySet().removeAll(Arrays.asList("_id", "_rev"));
        // It is the same screen with cropping switched on at a 2x3 ratio and no padding, saved as
        // nav_camera_tall.
        nav.put("editing", Collections.singletonMap("cropping", Map.of("enabled", true, "aspect_ratio", "2x3",
                "background_color", "#99000000", "padding", Map.of("horizontal", 0, "vertical", 0))));
        db.getDocument("nav_camera_tall").putProperties(nav);
        View tall = openNav("nav_camera_tall").getView();
        CameraNavFragment tallCamera = (CameraNavFragment) fragment("nav_camera_tall");
        waitFor("the tall camera preview", () -> tallCamera.mView.getViewHolder().paxCrosshairsView.getCroppingCoordinates() != null
                && tallCamera.mView.getViewHolder().cameraPreview.getMeasuredWidth() > 0);
        Rect window = tallCamera.mView.getViewHolder().paxCrosshairsView.getCroppingCoordinates();
        int previewWidth = tallCamera.mView.getViewHolder().cameraPreview.getMeasuredWidth();
        int previewHeight = tallCamera.mView.getViewHolder().cameraPreview.getMeasuredHeight();
        // A landscape picture, across the portrait preview, at twice its size.
        ShadowShutterCamera.sPicture = jpeg(previewHeight * 2, previewWidth * 2);
        tall.findViewById(R.id.shutter_button).performClick();
        waitFor("the photo across the preview", () -> tallCamera.mPhotoSelected);
        // The result keeps the window's own shape at double scale; a 240x360 window gives 480x720.
        assertEquals(window.width() * 2 + "x" + window.height() * 2, tallCamera.mUserPhotoBitmap.getWidth() + "x" + tallCamera.mUserPhotoBitmap.getHeight());

        tall.findViewById(R.id.retake_button).performClick();
        // Retake restarts the preview, and waiting for its measure keeps the shutter from firing
        // before the camera is back, which the shadow delays by half a second.
        waitFor("the camera again", () -> tallCamera.mView.getViewHolder().cameraPreview.getMeasuredWidth() > 0);
        // Now a portrait picture, in the preview's own orientation, each side doubled.
        ShadowShutterCamera.sPicture = jpeg(previewWidth * 2, previewHeight * 2);
        tall.findViewById(R.id.shutter_button).performClick();
        waitFor("the photo along the preview", () -> tallCamera.mPhotoSelected);
        // the back camera's 90 degrees turn it after the crop
        assertEquals(window.height() * 2 + "x" + window.width() * 2, tallCamera.mUserPhotoBitmap.getWidth() + "x" + tallCamera.mUserPhotoBitmap.getHeight());

        // opened again while another app holds the camera
        ShadowShutterCamera.sBusy = true;
        // With sBusy set, the shadow's open throws for this and every later opening, so this
        // screen gets no camera.
        View busy = openNav("nav_camera").getView();
        // The failure shows as this toast, and the spinner is checked too, so the screen does not
        // stay in its loading state.
        waitFor("the camera's failure", () -> "Impossible to open the camera, please try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, busy.findViewById(R.id.loading_progressBar).getVisibility());
    }

    /**
     * Encodes a blank bitmap of the given size at quality 90; only the dimensions matter to the
     * cropping checks.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** A camera that takes a moment to open, as a device's does, and whose shutter delivers the JPEG the test gives. */
    @Implements(Camera.class)
    public static class ShadowShutterCamera extends ShadowCamera {
        /**
         * Read on each takePicture, so the test sets it before each shutter click.
         */
        static byte[] sPicture;
        /** Another app holds the camera: opening it fails, as Camera.open then does. */
        static boolean sBusy;

        /**
         * Throws at once when busy, before any delay. Otherwise it sleeps 500 ms on the calling
         * thread, restores the interrupt flag if woken early, and hands over to ShadowCamera's own
         * open.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            if (sBusy) throw new RuntimeException("Fail to connect to camera service");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            shutter.onShutter();
            jpeg.onPictureTaken(sPicture, null);
        }
    }
}
