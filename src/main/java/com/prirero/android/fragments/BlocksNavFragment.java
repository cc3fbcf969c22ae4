/*
 * Builds a scrollable vertical stack of views from the nav doc's data source. Jackson converts
 * each loaded row into a BlockInfo, and its block creator makes the view added to the stack.
 * Loading runs when the view is created and again on each reload trigger. Every load clears the
 * stack first.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.ui.views.NavFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.List;
import java.util.Map;

/**
 * blocks_nav: the block home (nav_home when the manifest has home blocks). Each row of the doc's
 * data source is a block (block_type, layout, ds), shown one below the other.
 */
public class BlocksNavFragment extends NavFragment<NavFragmentView> {

    /**
     * Reassigned with each new view. Because the callback reads the field, a late load fills the
     * current view.
     */
    protected LinearLayout mBlocks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        mBlocks = new LinearLayout(getActivity());
        mBlocks.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mBlocks);
        loadBlocks();
        return scroll;
    }

    protected void loadBlocks() {
        getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> rows) {
                // Cleared first, so a reload replaces the old blocks instead of appending a second
                // copy.
                mBlocks.removeAllViews();
                for (Map<String, Object> row : rows) {
                    // A row that Jackson can't map makes convertValue throw
                    // IllegalArgumentException inside the callback, and later rows are then not
                    // added.
                    BlockInfo<?> block = ObjectMapperFactory.getObjectMapper().convertValue(row, BlockInfo.class);
                    mBlocks.addView(block.getNewBlockCreator().createBlockView(mBlocks));
                }
            }
        });
    }

    @Override
    protected void onReloadTriggered() {
        // A reload runs the same full load, so blocks are rebuilt from fresh rows.
        loadBlocks();
    }

    @Override
    public void setNavMenu() {
    }
}
