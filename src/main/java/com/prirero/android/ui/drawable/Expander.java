/*
 * Stateful drawable whose chevron flips between pointing down and up as the drawable state gains
 * or loses state_expanded. It keeps RightArrow's paint but replaces its path.
 */
package com.prirero.android.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Expand/collapse indicator: a chevron pointing down, or up while the state holds
 * android.R.attr.state_expanded (group indicator of expandable lists). A null colour draws gray.
 */
public class Expander extends RightArrow {
    protected boolean mExpanded;

    public Expander(Integer color) {
        super(color != null ? color : Color.GRAY);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // h is a quarter of the shorter side. With 96x96 bounds, h is 24, so the chevron is 48 px
        // wide and d is ±12.
        float h = Math.min(b.width(), b.height()) / 4f;
        // A positive d puts the tip below the arms, pointing down; when expanded, d is negated so
        // the tip sits above.
        float d = mExpanded ? -h / 2 : h / 2;
        Path p = new Path();
        p.moveTo(b.exactCenterX() - h, b.exactCenterY() - d);
        p.lineTo(b.exactCenterX(), b.exactCenterY() + d);
        p.lineTo(b.exactCenterX() + h, b.exactCenterY() - d);
        canvas.drawPath(p, mPaint);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean expanded = false;
        for (int s : state) {
            if (s == android.R.attr.state_expanded) expanded = true;
        }
        // Returning false when nothing changed tells the framework no redraw is needed.
        if (expanded == mExpanded) return false;
        mExpanded = expanded;
        invalidateSelf();
        return true;
    }
}
