package com.prirero.android.ui.layouts;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;

/** Tablet container whose side pane opens and closes together with the nav panes. */
public class MultiplePanelsLayout extends SlidingPaneLayout {

    /**
     * Constructor used when the layout is inflated from XML.
     */
    public MultiplePanelsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
