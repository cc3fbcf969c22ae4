package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.prirero.android.AppTestCase;
import com.prirero.android.R;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class CameraNavFragmentTest extends AppTestCase {

    @Test
    public void pickedPhotoPreviewedAndDoneRunsThePhotoEvents() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        View screen = openNav("nav_camera").getView();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/1");
        shadowOf(mActivity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));

        screen.findViewById(R.id.library_button).performClick();
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        CameraNavFragment camera = (CameraNavFragment) fragment("nav_camera");
        waitFor("the photo preview", () -> camera.mPhotoSelected);
        assertTrue(screen.findViewById(R.id.preview_bar).isShown());

        screen.findViewById(R.id.done_button).performClick();
        waitFor("the photo events' screen", () -> fragment("nav_home1") != null);
    }
}
