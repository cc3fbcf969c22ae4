/*
 * Strokes a ">" chevron centred in the bounds with StrokeDrawable's paint, sized from the shorter
 * side so it scales with the bounds.
 */
package com.prirero.android.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

/** Disclosure chevron (">") of list rows, drawn in one colour. */
public class RightArrow extends StrokeDrawable {

    public RightArrow(Integer color) {
        super(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // For 96x96 bounds, h is 24, and the chevron is 24 px wide and 48 px tall.
        float h = Math.min(b.width(), b.height()) / 4f;
        Path p = new Path();
        p.moveTo(b.exactCenterX() - h / 2, b.exactCenterY() - h);
        p.lineTo(b.exactCenterX() + h / 2, b.exactCenterY());
        p.lineTo(b.exactCenterX() - h / 2, b.exactCenterY() + h);
        canvas.drawPath(p, mPaint);
    }
}
