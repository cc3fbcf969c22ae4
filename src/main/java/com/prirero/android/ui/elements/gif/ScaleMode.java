package com.prirero.android.ui.elements.gif;

import android.widget.ImageView;

/** How an image fills its view, as named by themes and row mappings ("aspect_fill", "aspect_fit"). */
public enum ScaleMode {
    ASPECT_FILL(ImageView.ScaleType.CENTER_CROP),
    ASPECT_FIT(ImageView.ScaleType.FIT_CENTER),
    /**
     * Unknown modes scale the same way as ASPECT_FIT.
     */
    UNDEFINED(ImageView.ScaleType.FIT_CENTER);

    private final ImageView.ScaleType mScaleType;

    ScaleMode(ImageView.ScaleType scaleType) {
        mScaleType = scaleType;
    }

    public ImageView.ScaleType getImageViewScaleType() {
        return mScaleType;
    }

    /** Matches ignoring case and underscores; null or unknown gives UNDEFINED, never null. */
    public static ScaleMode fromString(String text) {
        if (text != null) {
            for (ScaleMode m : values()) {
                // Underscores are stripped on both sides, so "aspect_fit", "aspectFit" and
                // "ASPECT_FIT" all match ASPECT_FIT.
                if (m.name().replace("_", "").equalsIgnoreCase(text.replace("_", ""))) return m;
            }
        }
        return UNDEFINED;
    }
}
