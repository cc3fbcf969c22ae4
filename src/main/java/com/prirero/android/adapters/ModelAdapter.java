/*
 * Feeds rows of a nav document to a sticky-header list. Rows arrive through addAll into
 * mOriginalValues, and addAll, search and filter each rebuild mValues through applyFilters, which
 * getCount, getItem and getView read. Each row pairs precomputed row info with the raw document
 * map. getView picks a BaseRowInflater by render type, keeps one per type, and themes rows with
 * the event theme's nav directives. Subclasses override only getSectionTitle; header ids are the
 * title's hash, so consecutive rows with equal titles share a header.
 */
package com.prirero.android.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.FilterSettings;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Rows of a nav document, each drawn by the row inflater of its render type. Keeps the unfiltered
 * rows and shows those matching the search query (against the rendered search template) and the
 * selected filter choices. Plain lists have one empty header.
 */
public class ModelAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    /**
     * Null when built through the two-argument constructor; applyFilters then reports nothing.
     */
    protected final FilteringFinishedListener mListener;
    protected final Context mContext;
    protected final NavDocument mNavDoc;
    /** Nav document the rows are drawn with: the repliers doc for comments, else mNavDoc. */
    protected NavDocument mRowNavDoc;

    protected final List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> mOriginalValues = new ArrayList<>();
    /**
     * Always replaced by a new list instead of changed in place, so a reader holds either the old
     * or the new list, never a half-built one.
     */
    protected List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> mValues = new ArrayList<>();
    protected final Map<NavFragment.RowRenderType, BaseRowInflater> mInflaters = new EnumMap<>(NavFragment.RowRenderType.class);

    protected String mSearchTemplate;
    protected String mQuery;
    protected FiltersDocument mFiltersDocument;

    public ModelAdapter(FilteringFinishedListener listener, Context ctx, NavDocument navDoc) {
        mListener = listener;
        mContext = ctx;
        mNavDoc = navDoc;
        mRowNavDoc = navDoc;
        // A nav document with no row render type and no render map but with comments lists
        // comments, drawn with its "repliers" entry converted into a NavDocument.
        if (navDoc.getRowRenderType() == null && navDoc.getRender() == null && navDoc.getComments() != null) {
            mRowNavDoc = ObjectMapperFactory.getObjectMapper().convertValue(navDoc.getComments().get("repliers"), NavDocument.class);
        }
    }

    public ModelAdapter(Context ctx, NavDocument navDoc) {
        this(null, ctx, navDoc);
    }

    public void clear() {
        // Both lists are emptied, but no change is signalled; the caller must call
        // notifyDataSetChanged.
        synchronized (mOriginalValues) {
            mOriginalValues.clear();
        }
        mValues = new ArrayList<>();
    }

    public void addAll(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> rows) {
        synchronized (mOriginalValues) {
            mOriginalValues.addAll(rows);
        }
        // Refilters but, unlike search and filter, does not call notifyDataSetChanged.
        applyFilters();
    }

    /** A copy of the unfiltered rows; safe to iterate on any thread. */
    public Iterable<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> getOriginalValues() {
        synchronized (mOriginalValues) {
            return new ArrayList<>(mOriginalValues);
        }
    }

    public void setSearchTemplate(String searchTemplate) {
        mSearchTemplate = searchTemplate;
    }

    /** Shows the rows whose rendered search template contains query (ignoring case); null shows all. */
    public void search(String query) {
        // An empty query becomes null, so "" shows every row.
        mQuery = Strings.emptyToNull(query);
        applyFilters();
        notifyDataSetChanged();
    }

    public void filter(FiltersDocument filtersDocument) {
        mFiltersDocument = filtersDocument;
        applyFilters();
        notifyDataSetChanged();
    }

    protected void applyFilters() {
        List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> values = new ArrayList<>();
        boolean filtering = mFiltersDocument != null && mFiltersDocument.hashSelectedFilters();
        int searchMatches = 0;
        for (Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> row : getOriginalValues()) {
            // Search applies only when both a query and a template are set, compared in lower case
            // with the default locale. For example, the query "Ann" matches a row rendering as
            // "Room Annex", since "room annex" contains "ann".
            if (mQuery != null && mSearchTemplate != null
                    && !MustacheHelper.execute(mSearchTemplate, new RenderValues(row.second)).toLowerCase().contains(mQuery.toLowerCase()))
                continue;
            // Counts rows that pass the search before filters apply. With 5 rows, 3 passing the
            // search and 0 passing the filters, the result is NOTHING_MATCH_FILTERS; with no rows
            // at all while filtering, it is MATCH_FILTERS.
            searchMatches++;
            if (!filtering || matchesFilters(row.second)) values.add(row);
        }
        mValues = values;
        // The listener is called on whichever thread ran applyFilters.
        if (mListener != null) {
            mListener.onFilteringFinished(!filtering ? FilteringFinishedListener.FilterResult.NO_FILTERS
                    : values.isEmpty() && searchMatches > 0 ? FilteringFinishedListener.FilterResult.NOTHING_MATCH_FILTERS
                    : FilteringFinishedListener.FilterResult.MATCH_FILTERS);
        }
    }

    /** A row matches when, for every filter with selected choices, one of its values is selected. */
    protected boolean matchesFilters(Map<String, Object> row) {
        Map<String, List<String>> selected = mFiltersDocument.getSelectedFilterChoices();
        for (FilterSettings settings : mNavDoc.getFilterSettings()) {
            // Reset settings never restrict rows.
            if (settings.isReset()) continue;
            // Selected choices are keyed by the filter's title, rendered with empty values.
            List<String> choices = selected.get(MustacheHelper.execute(settings.getTitleTemplate(), new RenderValues()));
            // For example, selected ["Track A"] against row values ["Track B"] is disjoint, so the
            // row is dropped.
            if (choices != null && !choices.isEmpty()
                    && Collections.disjoint(choices, settings.getRenderedFilterChoiceValuesForRow(row)))
                return false;
        }
        return true;
    }

    @Override
    public int getCount() {
        return mValues.size();
    }

    @Override
    public Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so ids change whenever filtering moves rows.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per RowRenderType, so the list only hands back a recycled view of the same
        // render type.
        return NavFragment.RowRenderType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getRowRenderType(getItem(position).second).ordinal();
    }

    /** The row's render type, chosen as PreCalculateFields chose its inflater. */
    protected NavFragment.RowRenderType getRowRenderType(Map<String, Object> row) {
        // A fixed render type on the document wins; without one and without a render map, the
        // document's null type is returned. Otherwise the row's "agenda_type" selects an entry of
        // the render map, whose "navtype" names the type.
        if (mRowNavDoc.getRowRenderType() != null || mRowNavDoc.getRender() == null)
            return mRowNavDoc.getRowRenderType();
        return NavFragment.RowRenderType.fromString(CouchTyper.toString(
                CouchTyper.toMap(mRowNavDoc.getRender().get(row.get("agenda_type"))).get("navtype")));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> item = getItem(position);
        NavFragment.RowRenderType type = getRowRenderType(item.second);
        // Inflaters are built lazily from mRowNavDoc and kept for later rows of the same type.
        BaseRowInflater inflater = mInflaters.get(type);
        if (inflater == null) {
            inflater = type.getInflater(mRowNavDoc);
            mInflaters.put(type, inflater);
        }
        RenderValues rv = new RenderValues(item.second);
        inflater.setThemeDirectives(getNavThemeDirectives());
        View view = convertView;
        // Only a fresh view is built by fetchViewForAdapter; a recycled one is re-initialised, and
        // both then get a holder, setup and theming.
        if (view == null) {
            view = inflater.fetchViewForAdapter(new Pair<>(item.first, rv), parent, getNavThemeDirectives(), type);
        } else {
            inflater.initConvertedViewForAdapter(item.first, view);
        }
        BaseRowInflater.BaseRowViewHolder holder = inflater.createViewHolder(view);
        inflater.setupViews(holder, item.first, rv);
        inflater.themeView(holder, rv);
        return view;
    }

    protected JsonNode getNavThemeDirectives() {
        return ThemeHelper.getInstance().getEventTheme().getNav(mNavDoc);
    }

    /** Title of the section a row belongs to; plain lists have one untitled section. */
    protected String getSectionTitle(int position) {
        return "";
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView header = convertView != null ? (TextView) convertView : new TextView(mContext);
        String title = getSectionTitle(position);
        header.setText(title);
        // An untitled header gets no padding, so plain lists show no header spacing.
        if (title.isEmpty()) {
            header.setPadding(0, 0, 0, 0);
        } else {
            // 8 dp in pixels: at density 2 this is 16 px top and bottom and 32 px left and right.
            int padding = Math.round(8 * mContext.getResources().getDisplayMetrics().density);
            header.setPadding(2 * padding, padding, 2 * padding, padding);
            JsonNode listDirectives = getNavThemeDirectives().path("list");
            Themer.themeBackgroundView("header_view", header, listDirectives);
            Themer.themeTextView("title", header, listDirectives.path("header_view"));
        }
        return header;
    }

    @Override
    public long getHeaderId(int position) {
        // Every row of a plain list has the title "", whose hash is 0, so all of them fall under
        // one header.
        return getSectionTitle(position).hashCode();
    }
}
