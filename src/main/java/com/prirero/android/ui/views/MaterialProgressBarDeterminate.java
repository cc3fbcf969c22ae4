/*
 * Draws a filled rectangle from the left edge whose width is the progress share of the view's
 * width, over the background color that serves as the track.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Flat horizontal progress bar (0-100): the background is the track, the filled part the progress. */
public class MaterialProgressBarDeterminate extends View {
    protected final Paint mProgressPaint = new Paint();
    protected int mProgress;

    public MaterialProgressBarDeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0x33000000);
        mProgressPaint.setColor(0xFF009688);
    }

    public void setProgress(int progress) {
        // Clamps to 0..100, so 150 draws a full bar and -5 an empty one.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // On a 200-px-wide view, progress 30 fills 200 * 30 / 100f = 60 px from the left.
        canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mProgressPaint);
    }
}
