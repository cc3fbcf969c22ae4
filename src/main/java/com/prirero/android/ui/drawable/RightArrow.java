package com.prirero.android.ui.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Disclosure chevron (">") of list rows, drawn in one colour. */
public class RightArrow extends Drawable {
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity = Resources.getSystem().getDisplayMetrics().density;

    public RightArrow(Integer color) {
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * mDensity);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float h = Math.min(b.width(), b.height()) / 4f;
        Path p = new Path();
        p.moveTo(b.exactCenterX() - h / 2, b.exactCenterY() - h);
        p.lineTo(b.exactCenterX() + h / 2, b.exactCenterY());
        p.lineTo(b.exactCenterX() - h / 2, b.exactCenterY() + h);
        canvas.drawPath(p, mPaint);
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
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
