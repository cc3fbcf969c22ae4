package com.prirero.android.ui.inflaters;

import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.ui.views.SpotManFragmentView;

/**
 * Row of the side menu (profile, header, item, section header) with the base row behaviour. The
 * menu's rows view is kept by SpotManFragmentView and refilled when the menu is shown again.
 */
public class SpotmanItemRowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, BaseRowInflater.BaseRowInfo> {

    @Override
    public ViewGroup fetchView(JsonNode directives) {
        // The first call builds and caches the rows view, and later calls refill the cached one.
        ViewGroup rowsView = SpotManFragmentView.getCachedRowsView();
        if (rowsView == null) {
            rowsView = super.fetchView(directives);
            SpotManFragmentView.cacheRowsView(rowsView);
        } else {
            // A view can have only one parent, so detach the cached view before it is added again.
            if (rowsView.getParent() != null) ((ViewGroup) rowsView.getParent()).removeView(rowsView);
            fetchCachedView(rowsView, directives);
        }
        return rowsView;
    }
}
