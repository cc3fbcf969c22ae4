package com.prirero.android.models.block;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirero.android.R;

/**
 * Views every block layout has: a title and the container of the content.
 */
public class BlockViewHolder {
    public final RelativeLayout blockView;
    public final TextView titleView;
    public final View blockContentView;

    public BlockViewHolder(RelativeLayout blockView) {
        this.blockView = blockView;
        // Every block layout must have block_title and block_content ids; a missing one leaves its
        // field null.
        titleView = (TextView) blockView.findViewById(R.id.block_title);
        blockContentView = blockView.findViewById(R.id.block_content);
    }
}
