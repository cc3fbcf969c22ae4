package com.prirero.android.ui.inflaters;

import com.prirero.android.utils.RenderValues;

/** Spacer row: shows nothing of the row's data, only the themed row background. */
public class EmptyRowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, BaseRowInflater.BaseRowInfo> {

    @Override
    public void setupViews(BaseRowViewHolder viewHolder, BaseRowInfo data, RenderValues mappingValues) {
        // The base setup is not called, so no text or image is set; only the click listeners are
        // attached.
        if (getClickListenersActive()) {
            setViewClickListeners(mappingValues, viewHolder.itemView);
        }
    }
}
