package com.prirero.android.ui.views;

import android.view.ViewGroup;

/**
 * Holds the side menu's rows view across re-creations of the menu screen. Its rows are bound to
 * the active event, so it is dropped when the event changes.
 */
public class SpotManFragmentView {
    /**
     * Static, so it outlives any single menu screen.
     */
    private static ViewGroup sRowsView;

    public static ViewGroup getCachedRowsView() {
        return sRowsView;
    }

    public static void cacheRowsView(ViewGroup rowsView) {
        sRowsView = rowsView;
    }

    /**
     * Call when the active event changes, so the next menu screen builds fresh rows.
     */
    public static void cleanSpotManViewsCache() {
        sRowsView = null;
    }
}
