/*
 * Binds a search screen's sticky-header list to a ModelAdapter and turns row taps into fragment
 * events. The constructor builds the holder, attaches the click listener and themes the views.
 * setAdapter later supplies the rows that the listener reads. A tap looks up the item at that
 * position in mAdapter, wraps its value map in RenderValues and hands it to the owning fragment to
 * execute.
 */
package com.prirero.android.ui.views;

import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.prirero.android.R;
import com.prirero.android.adapters.ModelAdapter;
import com.prirero.android.fragments.SearchNavFragment;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchFragmentView extends NavFragmentView<SearchNavFragment> {
    protected SearchViewHolder mHolder;
    protected ModelAdapter mAdapter;

    public SearchFragmentView(SearchNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);

        mHolder = new SearchViewHolder(view);
        // Any exception from the item lookup, the cast or the event execution is caught and
        // logged, so a failing row never escapes the click callback.
        mHolder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Each adapter item must be a Pair whose second element is the row's value
                    // map. Only that map is used here; the row info in first is ignored.
                    Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> wrapper = (Pair) mAdapter.getItem(position);
                    RenderValues rv = new RenderValues(wrapper.second);
                    getNavFragment().executeEvents(rv);
                } catch (Exception e) {
                    PrireRoLog.e(TAG, "Unable to process event specs", e);
                }
            }
        });
        themeViews();
    }

    @Override
    public SearchViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        setupToolBar();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
    }

    public ModelAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Set the list adapter
     *
     * @param adapter
     */
    public void setAdapter(ModelAdapter adapter) {
        // The adapter is kept in mAdapter as well as on the list, because the click listener reads
        // rows through mAdapter, not through the list.
        mAdapter = adapter;
        mHolder.list.setAdapter(mAdapter);
    }

    public class SearchViewHolder extends NavFragmentViewHolder {
        protected final StickyListHeadersListView list;
        protected final ProgressBar spinner;

        public StickyListHeadersListView getList() {
            return list;
        }

        public ProgressBar getSpinner() {
            return spinner;
        }

        public SearchViewHolder(View view) {
            super(view);
            // Both widgets are looked up once, by id, under the root view passed to the
            // constructor.
            list = (StickyListHeadersListView) view.findViewById(R.id.list);
            spinner = (ProgressBar) view.findViewById(R.id.loading_progressBar);
        }
    }
}
