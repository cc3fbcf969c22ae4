package com.prirero.android.adapters;

/** Told by a list adapter when a filter pass is done. */
public interface FilteringFinishedListener {

    enum FilterResult {
        /** No filter choice is selected: every row matching the search is shown. */
        NO_FILTERS,
        /** Some rows match the selected filter choices. */
        MATCH_FILTERS,
        /** Rows exist, but none matches the selected filter choices. */
        NOTHING_MATCH_FILTERS
    }

    /**
     * Called at the end of every filter pass, including passes started by a new search or new
     * rows.
     */
    void onFilteringFinished(FilterResult result);
}
