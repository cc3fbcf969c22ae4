/*
 * Runs a search for each submitted or changed query and shows the matching rows through a
 * ModelAdapter. onCreateView builds the view and an empty adapter and reruns any remembered query.
 * setNavMenu wires the toolbar SearchView to search, and onReloadTriggered repeats the last query.
 * Each search cancels the previous SearchExecutor, passes its result through PreCalculateFields,
 * then swaps the adapter contents and hides the progress bar.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.adapters.ModelAdapter;
import com.prirero.android.tasks.PreCalculateFields;
import com.prirero.android.tasks.SearchExecutor;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.views.SearchFragmentView;

import java.util.List;
import java.util.Map;

/**
 * search_nav: the query typed in the toolbar search view is run against the doc's data source
 * (render mapping "token"); tapping a result runs the doc's nav events with its row.
 */
public class SearchNavFragment extends NavFragment<SearchFragmentView> {

    protected SearchFragmentView mView;
    protected SearchExecutor mCurrentSearch;
    /**
     * Holds the last query, kept so a recreated view or menu can restore it. It stays null until
     * the first query.
     */
    protected String mQuery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new SearchFragmentView(this, getNavDoc(), inflateFragmentView(inflater, container, R.layout.fragment_search_nav));
        mView.setupViews();
        mView.setAdapter(new ModelAdapter(getActivity(), getNavDoc()));
        // A recreated view starts with a new, empty adapter, so the remembered query is run again
        // to refill it.
        if (mQuery != null) search(mQuery);
        return mView.getView();
    }

    @Override
    public void setNavMenu() {
        Menu menu = inflateMenu(R.menu.list_nav_options);
        if (menu == null) return;
        // The filtering trigger from the shared list menu is hidden because this screen only
        // searches.
        menu.findItem(R.id.menu_filtering_trigger).setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setTitle(getTrHelper().find("general.search"));
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The search field starts expanded instead of as an icon, so typing can begin at once.
        searchView.setIconifiedByDefault(false);
        // Passing false restores the text without submitting it; the rows come from the search in
        // onCreateView.
        if (mQuery != null) searchView.setQuery(mQuery, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke starts a search, which is why search cancels the one already
                // running.
                search(newText);
                return true;
            }
        });
    }

    /**
     * A newer query cancels the running one, so stale rows never replace newer ones.
     */
    protected void search(String query) {
        mQuery = query;
        // mCurrentSearch is null only before the first search; cancel(true) also allows
        // interrupting the running task.
        if (mCurrentSearch != null) mCurrentSearch.cancel(true);
        mView.showProgressBar();
        mCurrentSearch = new SearchExecutor(getNavDoc().getDataSource()) {
            @Override
            protected void onDone(List<Map<String, Object>> result) {
                new PreCalculateFields(getNavDoc(), result) {
                    @Override
                    protected void onSuccess(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> pairs) {
                        ModelAdapter adapter = mView.getAdapter();
                        // The adapter is cleared before addAll so the new rows replace the old
                        // ones instead of being appended.
                        adapter.clear();
                        adapter.addAll(pairs);
                        adapter.notifyDataSetChanged();
                        mView.hideProgressBar();
                    }
                }.execute();
            }
        };
        mCurrentSearch.execute(query);
    }

    @Override
    protected void onReloadTriggered() {
        // With no query yet there is nothing shown, so nothing is reloaded.
        if (mQuery != null) search(mQuery);
    }
}
