/*
 * Shows a single editable note body; the fragment writes text in with setNoteContents and reads it
 * back with getNoteContents. setupViews and both progress methods do nothing.
 */
package com.prirero.android.ui.views;

import android.view.View;

import com.prirero.android.R;
import com.prirero.android.fragments.NoteNavFragment;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.views.FastRenderingEditText.FastRenderingEditText;
import com.prirero.android.utils.PrireRoLog;

public class NoteFragmentView extends NavFragmentView<NoteNavFragment> {
    protected final NoteViewHolder mHolder;

    @Override
    public NoteViewHolder getViewHolder() {
        return mHolder;
    }

    public NoteFragmentView(NoteNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mHolder = new NoteViewHolder(view);
    }

    @Override
    public void setupViews() {}

    @Override
    protected void themeViews() {
        super.themeViews();
        PrireRoLog.e(TAG, "Trying to use theming, but expected no theming for : " + this.getClass().getSimpleName());
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
    }

    /**
     * Both progress methods are empty overrides, so the superclass progress handling never runs
     * for this view.
     */
    @Override
    public void showProgressBar() {}

    @Override
    public void hideProgressBar() {}

    public String getNoteContents() {
        // Leading and trailing whitespace is trimmed, so "  hi \n" reads back as "hi".
        // setNoteContents does not trim, so a round trip can change the text.
        return mHolder.body.getText().toString().trim();
    }

    public void setNoteContents(String contents) {
        mHolder.body.setText(contents);
    }

    class NoteViewHolder extends NavFragmentViewHolder {
        private final FastRenderingEditText body;

        public NoteViewHolder(View view) {
            super(view);
            body = (FastRenderingEditText) view.findViewById(R.id.edit_body);
        }
    }
}
