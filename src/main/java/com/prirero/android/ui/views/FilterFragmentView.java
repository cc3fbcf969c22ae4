/*
 * Wraps a filter screen's layout, which is an expandable list with a loading spinner in its place
 * while data loads. showSpinner and hideSpinner each make one of the two visible and hide the
 * other. The other methods pass adapters, click listeners and checked-id queries straight through
 * to the list, so the fragment never touches the widgets directly.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.FilterFragment;

public class FilterFragmentView {

	/**
	 * Created in the constructor from the container passed in, so the container must hold the
	 * filters_list and loading_progressBar views.
	 */
	final FilterViewHolder mViewHolder;
    FilterFragment mFilterFragment;

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

	public FilterFragmentView(FilterFragment filterFragment, ViewGroup viewContainer){
		mFilterFragment = filterFragment;
		mViewHolder = new FilterViewHolder(viewContainer);

	}

    public View getView(){
        return mViewHolder.getView();
    }

    /**
     * Hides the list while the spinner shows, so the user cannot click stale filters during
     * loading.
     */
    public void showSpinner(){
        mViewHolder.loadingSpinner.setVisibility(View.VISIBLE);
        mViewHolder.filtersList.setVisibility(View.GONE);
    }

    public void hideSpinner(){
        mViewHolder.loadingSpinner.setVisibility(View.GONE);
        mViewHolder.filtersList.setVisibility(View.VISIBLE);
    }

    public void setupVeiws() {
    }

	public class FilterViewHolder extends CoreFragmentView.FragmentViewHolder {

        private final ExpandableListView filtersList;
        protected final View loadingSpinner;

		public FilterViewHolder(ViewGroup view) {
            super(view);

			filtersList = (ExpandableListView) view.findViewById(R.id.filters_list);
            loadingSpinner = view.findViewById(R.id.loading_progressBar);

        }

    }

    /**
     * AbsListView reports ids only when the list has a choice mode and its adapter has stable ids;
     * otherwise the array is empty.
     */
    public long[] getCheckedItemIds(){
        return mViewHolder.filtersList.getCheckedItemIds();
    }

    public void setAdapter(ExpandableListAdapter filtersAdapter) {
        mViewHolder.filtersList.setAdapter(filtersAdapter);
    }

    public void setOnChildClickListener(ExpandableListView.OnChildClickListener onItemClickListener){
        mViewHolder.filtersList.setOnChildClickListener(onItemClickListener);
    }

    public void setOnGroupClickListener(ExpandableListView.OnGroupClickListener onItemClickListener) {
        mViewHolder.filtersList.setOnGroupClickListener(onItemClickListener);
    }

    /**
     * Gives direct access to the list for anything the passthrough methods do not cover.
     */
    public ExpandableListView getExpandableListView() {
        return mViewHolder.filtersList;
    }

}
