/*
 * Scales a splash drawable so it covers the whole view, cropping any overflow equally on both
 * sides, by building its own scale-and-translate matrix in onLayout.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Splash image that covers the whole view, centred, with its own image matrix. The matrix is
 * computed once per image and size; setAlreadyRendered(false) forces a new computation.
 */
public class FullScreenSplashImage extends ImageView {
    protected boolean mAlreadyRendered;

    public FullScreenSplashImage(Context context) {
        super(context);
        // The MATRIX scale type makes the view draw with the matrix set in onLayout instead of a
        // built-in scaling.
        setScaleType(ScaleType.MATRIX);
    }

    public FullScreenSplashImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setAlreadyRendered(boolean alreadyRendered) {
        mAlreadyRendered = alreadyRendered;
        if (!alreadyRendered) requestLayout();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable clears the flag and requests layout, so the next onLayout computes a
        // matrix for the new image.
        setAlreadyRendered(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Drawable d = getDrawable();
        if ((changed || !mAlreadyRendered) && d != null && d.getIntrinsicWidth() > 0 && getWidth() > 0) {
            // The larger ratio makes the image cover both axes; a 1080x1920 view and a 1000x1000
            // image give scale 1.92, a 1920x1920 image shifted by -420 horizontally and 0
            // vertically.
            float scale = Math.max((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            m.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
            setImageMatrix(m);
            mAlreadyRendered = true;
        }
    }
}
