package com.prirero.android.ui.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/** AutoCompleteTextView whose filtering can be re-run from outside, e.g. after remote results arrive. */
public class PrireRoAutoCompleteView extends AutoCompleteTextView {

    public PrireRoAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Widened from protected to public so callers can re-run filtering, for example once remote
     * suggestions arrive.
     */
    @Override
    public void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering(text, keyCode);
    }
}
