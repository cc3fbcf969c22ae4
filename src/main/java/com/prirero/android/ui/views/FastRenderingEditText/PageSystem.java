package com.prirero.android.ui.views.FastRenderingEditText;

/**
 * Page state of a FastRenderingEditText. The editor has no page navigation and its owner saves
 * what the editor shows, so the whole text is kept as the one current page, starting at line 0.
 */
class PageSystem {
    private final String mPageText;

    PageSystem(String text) {
        mPageText = text == null ? "" : text;
    }

    String getCurrentPageText() {
        return mPageText;
    }

    int getStartingLine() {
        // Always 0, since the whole text is the single page.
        return 0;
    }
}
