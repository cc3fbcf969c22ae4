/*
 * Base for the stroked marks. It holds a stroke paint configured here and a fill paint left for
 * subclasses to colour, both anti-aliased. Size comes from the system display density. setAlpha
 * and setColorFilter update both paints and redraw.
 */
package com.prirero.android.ui.drawable;

import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A 24dp mark drawn with a round 2dp stroke, over a fill for the marks that have a background;
 * alpha and colour filter apply to both.
 */
public abstract class StrokeDrawable extends Drawable {
    /**
     * The density is read from system resources, not from a view's context. At 3.0, for example,
     * the stroke is 6 px and the intrinsic size 72 px.
     */
    protected final float mDensity = Resources.getSystem().getDisplayMetrics().density;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Keeps Paint's default style; subclasses that draw a background set its colour.
     */
    protected final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected StrokeDrawable(int color) {
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * mDensity);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (24 * mDensity);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (24 * mDensity);
    }

    @Override
    public void setAlpha(int alpha) {
        mFillPaint.setAlpha(alpha);
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mFillPaint.setColorFilter(colorFilter);
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the marks leave most of their bounds transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
