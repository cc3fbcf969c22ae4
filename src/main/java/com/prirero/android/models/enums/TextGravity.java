package com.prirero.android.models.enums;

import android.view.Gravity;

/**
 * Theme "alignment" values and the text gravity they give.
 */
public enum TextGravity {
    /**
     * Left and right alignments also center vertically; CENTER centers both ways.
     */
    LEFT("left", Gravity.LEFT | Gravity.CENTER_VERTICAL),
    CENTER("center", Gravity.CENTER),
    RIGHT("right", Gravity.RIGHT | Gravity.CENTER_VERTICAL),
    UNDEFINED("", Gravity.NO_GRAVITY);

    private final String dbString;
    private final int gravity;

    TextGravity(String dbString, int gravity) {
        this.dbString = dbString;
        this.gravity = gravity;
    }

    public int getGravity() {
        return gravity;
    }

    /**
     * UNDEFINED for null or unknown text; matching ignores case.
     */
    public static TextGravity fromDbStrig(String dbString) {
        for (TextGravity textGravity : values()) {
            // UNDEFINED is never matched by text; it is only the fallback.
            if (textGravity != UNDEFINED && textGravity.dbString.equalsIgnoreCase(dbString)) {
                return textGravity;
            }
        }
        return UNDEFINED;
    }
}
