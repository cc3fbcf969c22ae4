/*
 * Shows a navigation document's rows as a list, with optional search and filter controls in the
 * action bar. onCreate picks an adapter by decoration type, and onCreateView loads the source rows
 * when that adapter is empty, precalculates their fields on a background task and passes the pairs
 * to displayListSourceItems. That method refills the adapter and then loads, or creates, the
 * stored filters document for this nav doc. The document is kept in mFiltersDocument and shared by
 * the filter switch, the remove-filters button and the filter screen; onPoppedFromBackStack drops
 * and reloads it so the selection saved elsewhere is applied.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.FilteringFinishedListener;
import com.prirero.android.adapters.GroupedAdapter;
import com.prirero.android.adapters.IndexedAdapter;
import com.prirero.android.adapters.ModelAdapter;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.Filter;
import com.prirero.android.models.FilterSettings;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.prirero.android.metadata.UiErrorsCodes;
import com.prirero.android.tasks.PreCalculateFields;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.views.ListFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ListNavFragment extends NavFragment<ListFragmentView> implements FilteringFinishedListener {

    protected final static String TAG = ListNavFragment.class.getSimpleName();

    /**
     * Created once in onCreate and kept when the view is rebuilt, so onCreateView only loads the
     * source while it is still empty; renderedFilters also reads its original values to collect
     * filter choices.
     */
    protected ModelAdapter mAdapter;
    protected ListFragmentView mView;

    /**
     * Set only in setNavMenu when the filter item is required; while it is null, a loaded filters
     * document is discarded in loadAndBuildFiltersChoices.
     */
    private SwitchCompat mFiltersSwitchView;
    private MenuItem searchItem;
    /**
     * Kept across menu rebuilds so setNavMenu can put the last query back into a new SearchView.
     */
    private String searchQuery;

    /**
     * Null until loadAndBuildFiltersChoices finishes; its error path stores an empty document, and
     * onPoppedFromBackStack sets it back to null before reloading, which makes a new tap on the
     * switch wait again.
     */
    FiltersDocument mFiltersDocument;
    /**
     * Held so onStop can cancel the polling task; it is cleared again there and in the task's own
     * success and error callbacks.
     */
    private SimpleTask mCheckFiltersDocTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mView.setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Example: IndexedDecoration gives an IndexedAdapter, GroupedDecoration a GroupedAdapter,
        // and any other decoration type the plain ModelAdapter.
        switch (getNavDoc().getDecorationType()) {
            case IndexedDecoration:
                mAdapter = new IndexedAdapter(this, getActivity(), getNavDoc());
                break;
            case GroupedDecoration:
                mAdapter = new GroupedAdapter(this, getActivity(), getNavDoc());
                break;
            default:
                mAdapter = new ModelAdapter(this, getActivity(), getNavDoc());
                break;
        }

        registerBackStackListener();
    }

    @Override
    public void setNavMenu() {
        android.view.Menu menu = inflateMenu(R.menu.list_nav_options);

        // All three are needed because the stored filters document id is built from the nav doc id
        // plus "-filter", and its choices come from the filter settings.
        boolean filterMenuItemRequired = getNavDoc()               != null &&
                                         getNavDoc().getFilterSettings() != null &&
                                         getNavDoc().getId()             != null;
        boolean searchMenuItemRequired = getNavDoc()               != null &&
                                         getNavDoc().isSearchable();

        MenuItem filtersMenuItem = menu.findItem(R.id.menu_filtering_trigger);
        searchItem = menu.findItem(R.id.menu_search);

        if (!filterMenuItemRequired)
            filtersMenuItem.setVisible(false);
        if (!searchMenuItemRequired)
            searchItem.setVisible(false);

        if (filterMenuItemRequired) {

            if (filtersMenuItem == null)
                return;

            mFiltersSwitchView = (SwitchCompat) MenuItemCompat
                    .getActionView(filtersMenuItem)
                    .findViewById(R.id.switchForActionBar);

            // The document may already be loaded when the menu is rebuilt; the switch is checked
            // exactly when some filter is selected.
            if (mFiltersDocument != null) {
                mFiltersSwitchView.setChecked(mFiltersDocument.hashSelectedFilters());
            }

            mFiltersSwitchView.setText(getTrHelper().find("filters.title"));
            mFiltersSwitchView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Returning false lets the switch handle the touch as usual; the filter screen
                    // is only opened on ACTION_UP, which fires once per tap, and only when no
                    // earlier tap is still waiting for the filters document.
                    final int action = MotionEventCompat.getActionMasked(event);

                    if (action == MotionEvent.ACTION_UP && mCheckFiltersDocTask == null) {
                        // The task waits in the background until the filters document exists, then
                        // opens the filter screen on success; onStop cancels it if the fragment
                        // stops first.
                        mCheckFiltersDocTask = new SimpleTask() {
                            @Override
                            protected void doInBackground() throws Exception {
                                // Wait until the filters document has been loaded
                                while (mFiltersDocument == null) {
                                    // Checks once a second; the field is written by
                                    // loadAndBuildFiltersChoices callbacks.
                                    Thread.sleep(TimeUnit.SECONDS.toMillis(1), 0);
                                }
                            }

                            @Override
                            protected void onSuccess() {
                                // Cleared first so a later tap can start a new wait.
                                mCheckFiltersDocTask = null;

                                String navDocId = getNavDoc().getId();
                                // The filter screen gets the same document instance, and the tag
                                // navDocId + "-filter" matches the stored document id.
                                FilterFragment filterFragment = FilterFragment.newInstance(navDocId, mFiltersDocument);
                                FragmentHelper.addTopFragment(filterFragment,
                                        navDocId + "-filter",
                                        false,
                                        getActivity());
                            }

                            @Override
                            protected void onError(Throwable t) {
                                Toast.makeText(PrireRoApplication.getInstance().getApplicationContext(),
                                        "Unable to display filter try again or contact Examplesoft",
                                        Toast.LENGTH_SHORT).show();
                                // Clearing the field lets the next tap retry.
                                mCheckFiltersDocTask = null;
                            }
                        };

                        mCheckFiltersDocTask.execute();
                    }

                    return false;
                }
            });

        }

        if (searchMenuItemRequired && searchItem != null) {
            searchItem.setTitle(getTrHelper().find("general.search"));
            // Collapsing the search item clears the search in the view; returning true lets the
            // expansion and the collapse go ahead.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (mView != null) {
                        mView.resetSearch();
                    }
                    return true;
                }
            });

            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setInputType(131248);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting stores the query even without a view, while a text change is only
                    // stored when the view exists.
                    searchQuery = query;

                    if (mView != null) {
                        mView.onSearch(searchQuery);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (mView != null) {
                        searchQuery = newText;
                        mView.onSearch(searchQuery);
                    }

                    return true;
                }
            });

            // Restores a query kept from an earlier menu build; passing true submits it, so
            // onQueryTextSubmit runs the search again on the current view.
            if (!Strings.isNullOrEmpty(searchQuery)) {
                searchView.setQuery(searchQuery, true);
                searchView.setIconifiedByDefault(false); // this will cause query text to be shown
                searchView.requestFocus();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_list_nav);

        mView = new ListFragmentView(this, getNavDoc(), view);
        mView.setAdapter(mAdapter);

        // Only an empty adapter triggers a load, so a view rebuilt after the rows arrived reuses
        // them without a progress bar.
        if (mAdapter.getCount() == 0) {
            mView.showProgressBar();
            mView.hideContent();

            mView.setSearchTemplate(getNavDoc().getSearchTemplate());

            final SourceLoader sourceLoader = getNavDoc().getSourceLoader();
            sourceLoader.loadSource(new SourceConsumer() {
                @Override
                public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                    // The view may be gone by the time the source arrives, so the template is set
                    // again only if one exists.
                    if (mView != null) {
                        mView.setSearchTemplate(getNavDoc().getSearchTemplate());
                    }

                    PreCalculateFields task = new PreCalculateFields(getNavDoc(), sourceItems) {
                        @Override
                        protected void onSuccess(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> itemsData) {
                            // firstLoading is true here, so when no filter is selected the initial
                            // load shows no "applying filters" toast.
                            displayListSourceItems(itemsData, true);
                            mView.hideProgressBar();
                            mView.showContent();
                        }
                    };
                    task.execute();
                }

                @Override
                protected void onError() {
                    // A failed load ends the progress state with the nothing-found placeholder
                    // instead of an empty list.
                    super.onError();
                    mView.hideProgressBar();
                    mView.showNothingFoundPlaceholder();
                }
            });
        }

        // Clears the selection in memory and in the UI right away, then saves the document in the
        // background; only after a successful save is the list filtered again with no selection,
        // while a failed save shows an error dialog and leaves the list as it was.
        mView.setOnRemoveFiltersButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFiltersDocument.clearSelectedFilters();
                mView.hideNoDataPlaceholder();
                mFiltersSwitchView.setChecked(false);

                new SimpleTask() {
                    @Override
                    protected void doInBackground() throws IOException {
                        // update, not create, because loadAndBuildFiltersChoices has already
                        // loaded or created this document.
                        PrireRoDatabase eventSettingsDb = mApp.getActiveEvent().getEventSettingsDb();
                        eventSettingsDb.update(mFiltersDocument);
                    }

                    @Override
                    protected void onError(Throwable t) {
                        super.onError(t);
                        ErrorUiNotifier.showDialog(UiErrorsCodes.UnknownError.UnknownError, "general.operation_failed");
                    }

                    @Override
                    protected void onSuccess() {
                        mView.filter(mFiltersDocument);
                    }
                }.execute();
            }
        });

        return mView.getView();
    }

    @Override
    protected void onPoppedFromBackStack() {
        // Dropping the document first means a switch tap during the reload waits for the fresh
        // copy; firstLoading false lets the "applying filters" toast show if filters are selected.
        mFiltersDocument = null;
        loadAndBuildFiltersChoices(false);
    }

    @Override
    public void onStop() {
        // Cancelling stops a pending wait from opening the filter screen after the fragment has
        // stopped.
        if (mCheckFiltersDocTask != null) {
            mCheckFiltersDocTask.cancel(true);
            mCheckFiltersDocTask = null;
        }
        super.onStop();
    }

    @Override
    protected void onReloadTriggered() {
        // Fetches the source again and redisplays it with firstLoading false, without the progress
        // bar or placeholder handling of the first load.
        SourceLoader sourceLoader = getNavDoc().getSourceLoader();
        sourceLoader.loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                PreCalculateFields task = new PreCalculateFields(getNavDoc(), sourceItems) {
                    @Override
                    protected void onSuccess(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> itemsData) {
                        displayListSourceItems(itemsData, false);
                    }
                };
                task.execute();
            }
        });
    }

    @Override
    public void onFilteringFinished(FilterResult filterResult) {
        // Only the no-match result changes the UI; any other result leaves the view as it is.
        if (filterResult == FilterResult.NOTHING_MATCH_FILTERS) {
            mView.showNothingMatchPlaceholder();
        }
    }

    /**
     * @param firstLoading - (used partly to know if we should show the filtering message or not)
     */
    protected void displayListSourceItems(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> itemsData,
                                          boolean firstLoading) {
        // An empty result shows the nothing-found placeholder; any rows hide whichever placeholder
        // was showing.
        if (itemsData.isEmpty()) {
            mView.showNothingFoundPlaceholder();
        } else {
            mView.hideNoDataPlaceholder();
        }

        // The adapter is refilled before loadAndBuildFiltersChoices starts, because
        // renderedFilters collects choices from the adapter's original values.
        mAdapter.clear();
        mAdapter.addAll(itemsData);
        loadAndBuildFiltersChoices(firstLoading);
        mAdapter.notifyDataSetChanged();
    }

    private void loadAndBuildFiltersChoices(final boolean firstLoading) {
        // Without an id or filter settings no filters document is loaded and mFiltersDocument
        // keeps its current value.
        if (getNavDoc().getId() != null && getNavDoc().getFilterSettings() != null) {

            new AsyncTask<Void, Void, FiltersDocument>() {
                @Override
                protected FiltersDocument doInBackground(Void... none) throws IOException {
                    PrireRoDatabase eventSettingsDb = mApp.getActiveEvent().getEventSettingsDb();
                    // Example: a nav doc with id "speakers" stores its filters under
                    // "speakers-filter".
                    String filterDocId = getNavDoc().getId() + "-filter";

                    // Recomputed on every load so the choices follow the rows currently in the
                    // adapter.
                    ArrayList<Filter> currentRenderedFilters = renderedFilters(getNavDoc().getFilterSettings());

                    FiltersDocument loadedFiltersDocument;
                    try {
                        loadedFiltersDocument = eventSettingsDb.get(FiltersDocument.class, filterDocId);
                        // When the stored available filters differ from the freshly rendered ones,
                        // they are replaced and the stored selection is cleared, so a selection
                        // never refers to an older set of choices.
                        if (!currentRenderedFilters.equals(loadedFiltersDocument.getAvailableFilters())) {
                            loadedFiltersDocument.setAvailableFilters(currentRenderedFilters);
                            loadedFiltersDocument.setSelectedFilterChoices(null);
                        }
                    } catch (IOException e) {
                        PrireRoLog.w(TAG, "Unable to load filter for doc: " + getNavDoc().getId());
                        // Unable to fetch corresponding filter:
                        loadedFiltersDocument = new FiltersDocument();
                        loadedFiltersDocument.setId(filterDocId);
                        loadedFiltersDocument.setAvailableFilters(currentRenderedFilters);

                        eventSettingsDb.create(loadedFiltersDocument);
                    }

                    return loadedFiltersDocument;
                }

                @Override
                protected void onError(Throwable t) {
                    PrireRoLog.e(TAG, "Error at loading filter for doc: " + getNavDoc().getId(), t);
                    // An empty document lets a waiting switch tap finish instead of polling
                    // forever.
                    mFiltersDocument = new FiltersDocument();
                }

                @Override
                protected void onSuccess(FiltersDocument loadedFiltersDocument) {
                    // Without the switch the loaded document is dropped, so mFiltersDocument stays
                    // as it was.
                    if (mFiltersSwitchView != null) {
                        mFiltersDocument = loadedFiltersDocument;
                        mFiltersSwitchView.setChecked(mFiltersDocument.hashSelectedFilters());
                        if (firstLoading && !mFiltersDocument.hashSelectedFilters())
                            return;   // do not show "Applying filter" on initial loading
                        if (mView != null) {
                            // The toast appears only when filters are selected, but the filter is
                            // applied in both cases, which also restores the full list after a
                            // selection is cleared.
                            if (mFiltersDocument.hashSelectedFilters())
                                mView.displayShortToast(getTrHelper().find("filters.applying_filters"));
                            mView.filter(mFiltersDocument);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Builds one Filter for each setting that is not a reset, with a title rendered from empty
     * values. Choices come from the predefined values when there are any; otherwise each row's
     * values are added if not already collected from earlier rows. Example: rows giving ["b","A"]
     * then ["a","b","C"] collect ["b","A","a","C"], which sort case-insensitively to
     * ["A","a","b","C"].
     */
    private ArrayList<Filter> renderedFilters(List<FilterSettings> filtersSettings) {
        // The size is an upper bound, since reset settings add nothing.
        ArrayList<Filter> renderedFilters = new ArrayList<Filter>(filtersSettings.size());
        for (FilterSettings filter : filtersSettings) {
            if (!filter.isReset()) {
                Filter renderedFilter = new Filter();
                renderedFilter.setTitle(MustacheHelper.execute(filter.getTitleTemplate(), new RenderValues()));

                ArrayList<String> uniqueChoiceNames = new ArrayList<String>();
                if (filter.getPredefinedValues().isEmpty()) {
                    for (Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> rowData : mAdapter.getOriginalValues()) {
                        List<String> renderedFilterChoices = filter.getRenderedFilterChoiceValuesForRow(rowData.second);
                        renderedFilterChoices.removeAll(uniqueChoiceNames);
                        uniqueChoiceNames.addAll(renderedFilterChoices);
                    }
                } else {
                    uniqueChoiceNames.addAll(filter.getPredefinedValues());
                }

                // Case-insensitive order keeps values that differ only in case next to each other.
                Collections.sort(uniqueChoiceNames, String.CASE_INSENSITIVE_ORDER);
                renderedFilter.setChoicesName(uniqueChoiceNames);
                renderedFilters.add(renderedFilter);
            }
        }

        return renderedFilters;
    }

}
