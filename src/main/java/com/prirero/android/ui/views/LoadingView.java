package com.prirero.android.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** Activity-wide overlay with an endless spinner; it takes the touches meant for the screen below. */
public class LoadingView extends FrameLayout {
    protected final ProgressBar mProgressBar;

    public LoadingView(Context context) {
        super(context);
        // Clickable, so the overlay consumes taps and they never reach the views beneath it.
        setClickable(true);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        mProgressBar.setIndeterminate(true);
        // The spinner keeps its own size and sits centred in the overlay.
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }
}
