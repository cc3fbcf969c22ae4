package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.SearchView;
import android.util.Pair;

import com.prirero.android.AppTestCase;
import com.prirero.android.R;
import com.prirero.android.adapters.ModelAdapter;

import org.junit.Test;

import java.util.Map;

public class SearchNavFragmentTest extends AppTestCase {

    @Test
    public void typedQueryListsTheMatchingPeople() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        openNav("nav_search");
        SearchView search = (SearchView) mActivity.getMainToolbar().getMenu().findItem(R.id.menu_search).getActionView();
        // Submitting the query runs the search, not just the typing.
        search.setQuery("ben", true);
        ModelAdapter rows = ((SearchNavFragment) fragment("nav_search")).mView.getAdapter();
        waitFor("the search result", () -> rows.getCount() == 1);
        // Each row is a Pair whose second holds the person's fields; the one match for "ben" has
        // last name Costa.
        assertEquals("Costa", ((Map) ((Pair) rows.getItem(0)).second).get("lname"));
    }
}
