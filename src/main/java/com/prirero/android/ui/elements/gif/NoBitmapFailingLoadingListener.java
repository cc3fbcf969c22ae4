package com.prirero.android.ui.elements.gif;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Image loading listener that treats a load ending without a bitmap (UIL reports an empty or null
 * URI that way) as a failure.
 */
public abstract class NoBitmapFailingLoadingListener extends SimpleImageLoadingListener {

    /**
     * Called only with a non-null bitmap.
     */
    public abstract void onProperLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A missing bitmap goes to onLoadingFailed with a null FailReason, so failure handlers
        // must accept null.
        if (loadedImage == null) {
            onLoadingFailed(imageUri, view, null);
        } else {
            onProperLoadingComplete(imageUri, view, loadedImage);
        }
    }
}
