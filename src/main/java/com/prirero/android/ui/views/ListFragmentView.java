/*
 * Hosts a nav document's rows in a sticky-header list backed by a ModelAdapter that the fragment
 * supplies through setAdapter. Searching and filtering are passed straight to that adapter, so
 * those methods need setAdapter to have run first. The fragment switches between the list and two
 * empty-state placeholders, and a tap on a row runs the document's events with that row's values.
 */
package com.prirero.android.ui.views;

import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import com.prirero.android.R;
import com.prirero.android.adapters.ModelAdapter;
import com.prirero.android.fragments.ListNavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.RenderValues;

import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** List of a nav document's rows, searchable and filterable, with its empty-state placeholders. */
public class ListFragmentView extends NavFragmentView<ListNavFragment> {
    protected final ListViewHolder mHolder;
    protected ModelAdapter mAdapter;

    public ListFragmentView(ListNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mHolder = new ListViewHolder(view);
        mHolder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Only the second element of the adapter's item, the row's values map, is used
                    // to run the events.
                    Pair<?, Map<String, Object>> row = mAdapter.getItem(position);
                    getNavFragment().executeEvents(new RenderValues(row.second));
                } catch (Exception e) {
                    PrireRoLog.e(TAG, "Unable to process event specs", e);
                }
            }
        });
    }

    @Override
    public ListViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        setupToolBar();
        themeViews();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
        Themer.themeList("list", mHolder.list.getWrappedList(), getNavThemeDirectives(), true);
    }

    public void setAdapter(ModelAdapter adapter) {
        // Kept as a field because search, filtering and click handling all go through the adapter,
        // not through the list view.
        mAdapter = adapter;
        mHolder.list.setAdapter(adapter);
    }

    public void setSearchTemplate(String searchTemplate) {
        mAdapter.setSearchTemplate(searchTemplate);
    }

    public void onSearch(String query) {
        mAdapter.search(query);
    }

    public void resetSearch() {
        // Searching with a null query is how the search is reset.
        mAdapter.search(null);
    }

    /** Applies the selected filter choices; the adapter reports when nothing matches. */
    public void filter(FiltersDocument filtersDocument) {
        // The "nothing matches" placeholder is hidden before filtering so it does not linger when
        // the new filter has results.
        mHolder.nothingMatchPlaceholder.setVisibility(View.GONE);
        mAdapter.filter(filtersDocument);
    }

    public void hideContent() {
        // GONE rather than INVISIBLE, so the list takes no room while a placeholder is shown.
        mHolder.list.setVisibility(View.GONE);
    }

    public void showContent() {
        // Shown through the base view's animation rather than a plain visibility change.
        showViewWithAnimation(mHolder.list);
    }

    public void showNothingFoundPlaceholder() {
        // Each placeholder method hides the other one first, so at most one empty-state
        // placeholder is visible at a time.
        mHolder.nothingMatchPlaceholder.setVisibility(View.GONE);
        mHolder.nothingFoundPlaceholder.setVisibility(View.VISIBLE);
    }

    public void showNothingMatchPlaceholder() {
        mHolder.nothingFoundPlaceholder.setVisibility(View.GONE);
        mHolder.nothingMatchPlaceholder.setVisibility(View.VISIBLE);
    }

    public void hideNoDataPlaceholder() {
        mHolder.nothingFoundPlaceholder.setVisibility(View.GONE);
        mHolder.nothingMatchPlaceholder.setVisibility(View.GONE);
    }

    public void setOnRemoveFiltersButtonClickListener(View.OnClickListener listener) {
        mHolder.removeFiltersButton.setOnClickListener(listener);
    }

    public class ListViewHolder extends NavFragmentViewHolder {
        protected final StickyListHeadersListView list;
        protected final View nothingFoundPlaceholder;
        protected final View nothingMatchPlaceholder;
        protected final View removeFiltersButton;

        public ListViewHolder(View view) {
            super(view);
            list = (StickyListHeadersListView) view.findViewById(R.id.list);
            nothingFoundPlaceholder = view.findViewById(R.id.nothing_found_placeholder);
            nothingMatchPlaceholder = view.findViewById(R.id.nothing_match_placeholder);
            removeFiltersButton = view.findViewById(R.id.remove_filters_button);
        }
    }
}
