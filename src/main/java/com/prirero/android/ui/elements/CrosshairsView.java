/*
 * Draws four L-shaped corner marks around a centred square. colorize flashes the marks in another
 * colour, and a Runnable posted on this view restores the default colour afterwards.
 */
package com.prirero.android.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Scan target drawn over the camera preview: four corner marks of a centred square. */
public class CrosshairsView extends View {
    protected static final int DEFAULT_COLOR = 0xCCFFFFFF;

    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A single instance, so colorize can remove a pending restore before posting a new one.
     */
    protected final Runnable mRestoreColor = new Runnable() {
        @Override
        public void run() {
            mPaint.setColor(DEFAULT_COLOR);
            invalidate();
        }
    };

    public CrosshairsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(DEFAULT_COLOR);
        mPaint.setStyle(Paint.Style.STROKE);
        // Stroke width is 4dp, converted to pixels with this view's density.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /** Draws the marks in color for durationSeconds, then back in the normal colour. */
    public void colorize(int color, long durationSeconds) {
        // Without this removal, an earlier restore could fire partway through and cut the new
        // colour short.
        removeCallbacks(mRestoreColor);
        mPaint.setColor(color);
        invalidate();
        // For example, 2 seconds posts the restore after 2000 ms.
        postDelayed(mRestoreColor, durationSeconds * 1000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The square's side is 60% of the shorter dimension, and each mark's arms are a fifth of
        // that side. For 1000x500, the side is 300, l is 350, t is 100, r is 650, b is 400 and the
        // arms are 60 px.
        float side = Math.min(getWidth(), getHeight()) * 0.6f;
        float l = (getWidth() - side) / 2, t = (getHeight() - side) / 2, r = l + side, b = t + side;
        float c = side / 5;
        canvas.drawLine(l, t, l + c, t, mPaint);
        canvas.drawLine(l, t, l, t + c, mPaint);
        canvas.drawLine(r, t, r - c, t, mPaint);
        canvas.drawLine(r, t, r, t + c, mPaint);
        canvas.drawLine(l, b, l + c, b, mPaint);
        canvas.drawLine(l, b, l, b - c, mPaint);
        canvas.drawLine(r, b, r - c, b, mPaint);
        canvas.drawLine(r, b, r, b - c, mPaint);
    }
}
