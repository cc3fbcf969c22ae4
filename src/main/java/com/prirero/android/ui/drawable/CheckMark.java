package com.prirero.android.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * A check mark on a filled round background. A null background colour leaves the background
 * transparent; a null check mark colour draws it white.
 */
public class CheckMark extends StrokeDrawable {

    public CheckMark(Integer backgroundColor, Integer checkmarkColor) {
        super(checkmarkColor != null ? checkmarkColor : Color.WHITE);
        mFillPaint.setColor(backgroundColor != null ? backgroundColor : Color.TRANSPARENT);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Half the shorter side, so the circle fits bounds that are not square; e.g. 48x30 gives r
        // 15.
        float r = Math.min(b.width(), b.height()) / 2f;
        drawMark(canvas, b.exactCenterX(), b.exactCenterY(), r);
    }

    /** Draws the background circle of radius r and the mark around (cx, cy). */
    protected void drawMark(Canvas canvas, float cx, float cy, float r) {
        canvas.drawCircle(cx, cy, r, mFillPaint);
        Path p = new Path();
        // Points are fractions of r, so the mark scales with the circle: from left of centre down
        // to the low point, then up to the right.
        p.moveTo(cx - r * 0.45f, cy);
        p.lineTo(cx - r * 0.1f, cy + r * 0.35f);
        p.lineTo(cx + r * 0.5f, cy - r * 0.35f);
        canvas.drawPath(p, mPaint);
    }
}
