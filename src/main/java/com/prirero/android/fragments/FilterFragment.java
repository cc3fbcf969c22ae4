/*
 * Edits a FiltersDocument taken from the fragment arguments. An expandable list shows each
 * available filter as a group, with its choice names as checkable children. A tap toggles the
 * choice in the document's selected map, which is keyed by filter title, and redraws the list. The
 * adapter reads the document directly, so check marks always reflect the map. Nothing is stored
 * until onPause writes the document to the active event's settings DB.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.Filter;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.prirero.android.metadata.BundleKeys;
import com.prirero.android.ui.views.FilterFragmentView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Filter screen of a list nav: one group per filter, one checkable row per choice. The choices
 * are written to the filters document in the event settings DB when the screen is left, before
 * the list reads it again.
 */
public class FilterFragment extends CoreFragment {

    protected FilterFragmentView mView;
    /**
     * Read from the arguments in onCreate. Taps edit this instance, and onPause saves it.
     */
    protected FiltersDocument mFiltersDoc;

    /**
     * The document travels as a Serializable argument, so FiltersDocument and everything it holds
     * must be serializable.
     */
    public static FilterFragment newInstance(String navDocId, FiltersDocument filtersDoc) {
        FilterFragment fragment = new FilterFragment();
        Bundle args = new Bundle();
        args.putString(BundleKeys.Fragment.Filtering.NAV_FRAGMENT_ID, navDocId);
        args.putSerializable(BundleKeys.Fragment.Filtering.FILTERS_DOC, filtersDoc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFiltersDoc = (FiltersDocument) getArguments().getSerializable(BundleKeys.Fragment.Filtering.FILTERS_DOC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new FilterFragmentView(this, (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_filter));
        final FiltersAdapter adapter = new FiltersAdapter();
        mView.setAdapter(adapter);
        mView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Filter filter = adapter.getGroup(groupPosition);
                String choice = adapter.getChild(groupPosition, childPosition);
                // Selections are keyed by filter title, so two filters with the same title share
                // one list. The list is created on the first tap of a filter.
                List<String> selected = mFiltersDoc.getSelectedFilterChoices().get(filter.getTitle());
                if (selected == null) {
                    selected = new ArrayList<>();
                    mFiltersDoc.getSelectedFilterChoices().put(filter.getTitle(), selected);
                }
                // remove returns false when the choice wasn't selected, so one line toggles it.
                // For example, [a] tapped on b gives [a, b], and [a, b] tapped on a gives [b].
                if (!selected.remove(choice)) selected.add(choice);
                // Redraws every row so that getChildView re-reads the check state from the map.
                adapter.notifyDataSetChanged();
                // Returning true marks the click as handled.
                return true;
            }
        });
        mView.hideSpinner();
        return mView.getView();
    }

    /**
     * Saved on the UI thread, so the document is stored before the list's back-stack listener
     * reloads it.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            // Written synchronously on the UI thread. On IOException the edits remain only in
            // memory and an error dialog is shown.
            mApp.getActiveEvent().getEventSettingsDb().update(mFiltersDoc);
        } catch (IOException e) {
            ErrorUiNotifier.showDialog(1600, "general.operation_failed");
        }
    }

    @Override
    public void setTitle() {
        setTitle(getTrHelper().find("filters.title"));
    }

    @Override
    public void setNavMenu() {
        clearMenu();
    }

    /**
     * Adapter directly over mFiltersDoc, with positions used as ids. It keeps no copy, so it must
     * be notified after each change to the document.
     */
    protected class FiltersAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return mFiltersDoc.getAvailableFilters().size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return getGroup(groupPosition).getChoicesName().size();
        }

        @Override
        public Filter getGroup(int groupPosition) {
            return mFiltersDoc.getAvailableFilters().get(groupPosition);
        }

        @Override
        public String getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).getChoicesName().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Reuses convertView when given. Otherwise it inflates the platform's expandable group
            // row, whose root is the TextView the cast expects.
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
            view.setText(getGroup(groupPosition).getTitle());
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The platform's multiple-choice row has a CheckedTextView root, which this cast
            // relies on.
            CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
            String choice = getChild(groupPosition, childPosition);
            List<String> selected = mFiltersDoc.getSelectedFilterChoices().get(getGroup(groupPosition).getTitle());
            view.setText(choice);
            // A filter with no entry in the map yet shows all of its choices unchecked.
            view.setChecked(selected != null && selected.contains(choice));
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
