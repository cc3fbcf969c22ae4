package com.prirero.android.ui.views.FastRenderingEditText;

import android.text.Layout;

/** Tracks which displayed lines begin a new text line (rather than a wrap of the one before). */
class LineUtils {
    private boolean[] mHasNewLine = new boolean[0];

    void updateHasNewLineArray(int startingLine, int lineCount, Layout layout, String text) {
        mHasNewLine = new boolean[lineCount];
        if (layout == null) return;
        // Bounded by both counts, so a layout with fewer lines leaves the extra entries false.
        for (int i = 0; i < lineCount && i < layout.getLineCount(); i++) {
            int start = layout.getLineStart(i);
            mHasNewLine[i] = (startingLine == 0 && i == 0) || (start > 0 && start <= text.length() && text.charAt(start - 1) == '\n');
        }
    }
}
