package com.prirero.android.ui.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A check mark on a filled round background. A null background colour leaves the background
 * transparent; a null check mark colour draws it white.
 */
public class CheckMark extends Drawable {
    protected final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity = Resources.getSystem().getDisplayMetrics().density;

    public CheckMark(Integer backgroundColor, Integer checkmarkColor) {
        mBackgroundPaint.setColor(backgroundColor != null ? backgroundColor : Color.TRANSPARENT);
        mMarkPaint.setColor(checkmarkColor != null ? checkmarkColor : Color.WHITE);
        mMarkPaint.setStyle(Paint.Style.STROKE);
        mMarkPaint.setStrokeWidth(2 * mDensity);
        mMarkPaint.setStrokeCap(Paint.Cap.ROUND);
        mMarkPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float r = Math.min(b.width(), b.height()) / 2f;
        drawMark(canvas, b.exactCenterX(), b.exactCenterY(), r);
    }

    /** Draws the background circle of radius r and the mark around (cx, cy). */
    protected void drawMark(Canvas canvas, float cx, float cy, float r) {
        canvas.drawCircle(cx, cy, r, mBackgroundPaint);
        Path p = new Path();
        p.moveTo(cx - r * 0.45f, cy);
        p.lineTo(cx - r * 0.1f, cy + r * 0.35f);
        p.lineTo(cx + r * 0.5f, cy - r * 0.35f);
        canvas.drawPath(p, mMarkPaint);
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
        mBackgroundPaint.setAlpha(alpha);
        mMarkPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBackgroundPaint.setColorFilter(colorFilter);
        mMarkPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
