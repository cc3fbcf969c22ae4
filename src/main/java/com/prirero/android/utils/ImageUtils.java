/*
 * Shrinks and blurs bitmaps with RenderScript intrinsics, takes a screenshot of a view's root, and
 * builds the local URL of an event's icon. blur creates and destroys its own RenderScript context
 * on each call. resize instead keeps one static context in rs and reuses it across calls.
 */
package com.prirero.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.Type;
import android.support.annotation.Nullable;
import android.view.View;

import com.prirero.android.api.PrireRoApi;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.PrireRoEvent;

import java.util.Map;

/**
 * Utility class for image handling/creating
 */
public class ImageUtils {


    private static final float BITMAP_SCALE = 0.1f;
    private static final float RESIZE_SCALE = 0.2f;
    private static final int BLUR_RADIUS = 25;
    private static RenderScript rs;

    /**
    * Scales the image by the given factor, then blurs it.
    */
    public static Bitmap blur(Context context, Bitmap image, float scaleFactor) {

        // For example, a 1000×800 image with scaleFactor 0.25 becomes 250×200 before the blur. A
        // smaller input means less work for the blur.
        int width = Math.round(image.getWidth() * scaleFactor);
        int height = Math.round(image.getHeight() * scaleFactor);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        return blur(context, inputBitmap);
    }


    /**
     * Blurs the image with RenderScript.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap blur(Context context, Bitmap image) {

        // The blur runs with a four-byte-per-pixel element (U8_4), so 16-bit RGB_565 images are
        // first copied to ARGB_8888.
        if (image.getConfig() == Bitmap.Config.RGB_565) {
            image = image.copy(Bitmap.Config.ARGB_8888, false);
        }
        Bitmap outputBitmap = Bitmap.createBitmap(image);
        // This local context hides the static rs field, and it is destroyed once the blur result
        // has been copied out.
        final RenderScript rs = RenderScript.create(context);

        final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        final Allocation tmpIn = Allocation.createFromBitmap(rs, image, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        final Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());
        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        rs.destroy();

        return outputBitmap;
    }

    /**
    * Resize image so we don't load/process large images
    */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Bitmap resize(Context context, Bitmap image) {
        // Below Lollipop the input comes back as it is, because ScriptIntrinsicResize needs API
        // 21.
        if(DeviceHelper.getOsAPI() >= Build.VERSION_CODES.LOLLIPOP) {
            int width = Math.round(image.getWidth() * BITMAP_SCALE);
            int height = Math.round(image.getHeight() * BITMAP_SCALE);

            Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
            Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

            if (rs == null) {
                rs = RenderScript.create(context);
            }
            final Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
            final Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

            // The scratch allocation is a further 0.2 of the scaled size. A 2000×1500 image
            // becomes 200×150, is resized down to 40×30 and then bicubically back up to 200×150.
            // The result is one tenth of the original size, with the detail lost in the 40×30
            // step.
            Type t = Type.createXY(rs, tmpIn.getElement(), Math.round(width * RESIZE_SCALE), Math.round(height * RESIZE_SCALE));
            final Allocation tmpScratch = Allocation.createTyped(rs, t);

            final ScriptIntrinsicResize theIntrinsic = ScriptIntrinsicResize.create(rs);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach_bicubic(tmpScratch);
            theIntrinsic.setInput(tmpScratch);
            theIntrinsic.forEach_bicubic(tmpOut);
            tmpOut.copyTo(outputBitmap);

            return outputBitmap;
        }

        return image;
    }

    /**
    * Takes a screenshot of the root view and returns it as a bitmap
    */
    public static Bitmap getBitmapFromRootView(View v) {
        View rootview = v.getRootView();
        // The drawing cache stays enabled once this returns, and getDrawingCache can return null
        // if the cache cannot be built.
        rootview.setDrawingCacheEnabled(true);

        return rootview.getDrawingCache();
    }

    /**
    * Builds the local url of the event icon, or null if there is none
    */
    @Nullable
    public static String getEventIconURI(PrireRoEvent event) {
        // Builds "<couchbase_url>/<event database>/<event id><path>" when the "img" value found
        // for the system language starts with "/". If the value is null or relative, the method
        // returns null.
        String relativePath = TrHelper.getInstance().findWithSystemLanguage("img", event.getEventDescription());
        Map<String, Object> values = RenderValues.globalMappings();

        String couchbase_url = values.get("couchbase_url") + "/" + PrireRoApi.getEventLocalDatabaseName(event);

        if (relativePath != null && relativePath.startsWith("/")) {
            return couchbase_url + "/" + event.getEventId() + relativePath;
        }
        return null;
    }

}
