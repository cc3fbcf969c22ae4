package com.prirero.android.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;

/** The check mark of {@link CheckMark}, aligned to the right edge of its bounds. */
public class CheckMarkRight extends CheckMark {

    public CheckMarkRight(Integer backgroundColor, Integer checkmarkColor) {
        super(backgroundColor, checkmarkColor);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float r = Math.min(b.width(), b.height()) / 2f;
        // The centre sits r in from the right edge, so the circle touches it; e.g. right 100 and r
        // 12 give cx 88.
        drawMark(canvas, b.right - r, b.exactCenterY(), r);
    }
}
