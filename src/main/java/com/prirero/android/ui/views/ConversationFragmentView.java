/*
 * Holds a conversation's messages in a RecyclerView whose adapter the fragment supplies later
 * through setAdapter. The constructor does not call setupViews, so the owner calls it to build and
 * theme the toolbar and list.
 */
package com.prirero.android.ui.views;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.ConversationAdapter;
import com.prirero.android.fragments.ConversationNavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavDocument;

/** The messages of a conversation in a scrolling list. */
public class ConversationFragmentView extends NavFragmentView<ConversationNavFragment> {
    protected final ConversationViewHolder mHolder;

    public ConversationFragmentView(ConversationNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mHolder = new ConversationViewHolder(view);
        // A LinearLayoutManager without an orientation argument stacks messages vertically; the
        // RecyclerView needs a layout manager before it can show any rows.
        mHolder.recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
    }

    @Override
    public ConversationViewHolder getViewHolder() {
        return mHolder;
    }

    public void setAdapter(ConversationAdapter adapter) {
        mHolder.recyclerView.setAdapter(adapter);
    }

    @Override
    public void setupViews() {
        setupToolBar();
        // setupToolBar runs first, so the toolbar is built before themeViews styles it through
        // themeToolBar.
        themeViews();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
        Themer.themeRecyclerView("list", mHolder.recyclerView, getNavThemeDirectives(), false);
    }

    public class ConversationViewHolder extends NavFragmentViewHolder {
        protected final RecyclerView recyclerView;

        public ConversationViewHolder(View view) {
            super(view);
            recyclerView = (RecyclerView) view.findViewById(R.id.conversation_list);
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }
    }
}
