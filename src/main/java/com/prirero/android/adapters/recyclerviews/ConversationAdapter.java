/*
 * Holds a conversation's rows as pairs of precomputed row info and render values, and hands all
 * layout, binding and theming to one MessageRowInflater tied to this NavDocument. Callers get row
 * info from preCalculateRow and then add items one at a time or replace the whole list. Each bind
 * reapplies the current event theme for the NavDocument before setting up and theming the row.
 */
package com.prirero.android.adapters.recyclerviews;

import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.ViewGroup;

import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.inflaters.MessageRowInflater;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.List;

/** Messages of a conversation in order, each drawn by the message row inflater. */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.MessageViewHolder> {

    /**
     * Row data computed once before binding; it is carried as the first half of each item pair.
     */
    public static class ConversationRowInfo extends BaseRowInflater.BaseRowInfo {
        public String fpOwner;
        public boolean displayPhoto;
    }

    protected final NavDocument mNavDoc;
    protected final MessageRowInflater mInflater = new MessageRowInflater();
    protected List<Pair<ConversationRowInfo, RenderValues>> mItems = new ArrayList<>();

    public ConversationAdapter(NavDocument navDoc) {
        mNavDoc = navDoc;
        mInflater.setNavDoc(navDoc);
    }

    public ConversationRowInfo preCalculateRow(RenderValues rv) {
        return mInflater.preCalculateRow(rv);
    }

    public Pair<ConversationRowInfo, RenderValues> getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Notifies only this one insertion, so position must lie within 0..size or ArrayList throws.
     */
    public void addItem(int position, Pair<ConversationRowInfo, RenderValues> item) {
        mItems.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Works on a copy, so later changes to the caller's list don't reach the adapter until setList
     * is called again.
     */
    public void setList(List<Pair<ConversationRowInfo, RenderValues>> items) {
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A NavDocument with no row render type falls back to ConversationMessageRow. viewType is
        // ignored, so every holder is built for the same type.
        NavFragment.RowRenderType type = mNavDoc.getRowRenderType() != null ? mNavDoc.getRowRenderType()
                : NavFragment.RowRenderType.ConversationMessageRow;
        return new MessageViewHolder(mInflater.createViewHolder(mInflater.fetchViewForAdapter(null, parent, null, type)));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Pair<ConversationRowInfo, RenderValues> item = mItems.get(position);
        // The shared inflater gets the theme directives on every bind, just before setupViews and
        // themeView use them.
        mInflater.setThemeDirectives(ThemeHelper.getInstance().getEventTheme().getNav(mNavDoc));
        mInflater.setupViews(holder.rowHolder, item.first, item.second);
        mInflater.themeView(holder.rowHolder, item.second);
    }

    /**
     * Wraps the inflater's holder so RecyclerView can recycle it while binding still goes through
     * the inflater.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final BaseRowInflater.BaseRowViewHolder rowHolder;

        MessageViewHolder(BaseRowInflater.BaseRowViewHolder rowHolder) {
            super(rowHolder.itemView);
            this.rowHolder = rowHolder;
        }
    }
}
