package com.prirero.android.ui.elements.gif;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.Map;
import java.util.WeakHashMap;

/** Loads images into ImageViews through the universal image loader; callbacks run on the UI thread. */
public class Imager {

    public interface PrireRoLoadingListener {
        void onLoadingFailed(String uri, ImageView view);

        void onLoadingComplete(String uri, ImageView view, Bitmap bitmap, GifAnimationDrawable gif);
    }

    /** URL of the image each view currently shows. */
    private static final Map<ImageView, String> sLoadedUrls = new WeakHashMap<>();

    public static void cancelDisplayTask(ImageView view) {
        ImageLoader.getInstance().cancelDisplayTask(view);
    }

    /** An empty or null URL, or a load without a bitmap, ends in onLoadingFailed. */
    public static void displayImage(String url, ImageView view, final PrireRoLoadingListener listener) {
        // Forget the old URL first, so isUrlLoaded answers false while the new load is pending and
        // after it fails.
        sLoadedUrls.remove(view);
        ImageLoader.getInstance().displayImage(url, view, new NoBitmapFailingLoadingListener() {
            @Override
            public void onProperLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                // Recorded only when a bitmap arrived. The map holds views weakly, so discarded
                // views are not kept reachable by it.
                sLoadedUrls.put((ImageView) v, imageUri);
                // This path never produces a GIF drawable, so gif is always null here.
                listener.onLoadingComplete(imageUri, (ImageView) v, loadedImage, null);
            }

            @Override
            public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
                listener.onLoadingFailed(imageUri, (ImageView) v);
            }
        });
    }

    public static boolean isUrlLoaded(ImageView view, String url) {
        // A null url never counts as loaded.
        return url != null && url.equals(sLoadedUrls.get(view));
    }
}
