package com.prirero.android.models.enums;

import android.widget.RelativeLayout;

/**
 * Theme "alignment_vertical" values and the RelativeLayout rule placing a view in its parent.
 */
public enum VerticalGravity {
    /**
     * These are RelativeLayout rules placing the view within its parent, so they only work inside
     * a RelativeLayout.
     */
    TOP("top", RelativeLayout.ALIGN_PARENT_TOP),
    CENTER("center", RelativeLayout.CENTER_VERTICAL),
    BOTTOM("bottom", RelativeLayout.ALIGN_PARENT_BOTTOM);

    private final String dbString;
    private final int alignmentRule;

    VerticalGravity(String dbString, int alignmentRule) {
        this.dbString = dbString;
        this.alignmentRule = alignmentRule;
    }

    public int getAlignmentRule() {
        return alignmentRule;
    }

    /**
     * Unknown or null text aligns to the top; matching ignores case.
     */
    public static VerticalGravity fromDbStrig(String dbString) {
        // Unlike TextGravity there is no undefined value; equalsIgnoreCase never matches null, so
        // null reaches the TOP fallback.
        for (VerticalGravity verticalGravity : values()) {
            if (verticalGravity.dbString.equalsIgnoreCase(dbString)) {
                return verticalGravity;
            }
        }
        return TOP;
    }
}
