/*
 * Works the agenda list. After sync it checks the welcome screen's support line, then searches
 * sessions through the toolbar's search view. It turns on the filter switch, picks a track in the
 * filter screen, and checks the list on return. Toasts count each time the filter is applied
 * again: one must show after two screens stacked over the agenda are closed, and exactly one after
 * the events list over it closes.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.prirero.android.AppTestCase;
import com.prirero.android.R;
import com.prirero.android.functions.OpenEventsListFunction;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ListNavFragmentTest extends AppTestCase {

    @Test
    public void agendaIsSearchedAndFilteredByTrack() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        // the settings doc reaches the welcome screen's render mapping on the first start
        waitFor("the support address", () -> shows(fragment("nav_welcome").getView(), "Questions? Write to help@example.org"));
        View screen = openNav("nav_agenda").getView();
        waitFor("the sessions", () -> shows(screen, "Data at the edge"));
        Menu menu = mActivity.getMainToolbar().getMenu();

        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        // Submitting the query must drop the keynote and keep a matching session, and the empty
        // submission below brings the full list back.
        search.setQuery("room 2", true);
        waitFor("the search result", () -> !shows(screen, "Opening keynote"));
        assertTrue(shows(screen, "Designing for events"));
        search.setQuery("", true);
        waitFor("all sessions", () -> shows(screen, "Opening keynote"));

        MenuItemCompat.getActionView(menu.findItem(R.id.menu_filtering_trigger)).findViewById(R.id.switchForActionBar)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor("the filter screen", () -> fragment("nav_agenda-filter") != null && fragment("nav_agenda-filter").getView() != null);
        ExpandableListView filters = (ExpandableListView) fragment("nav_agenda-filter").getView().findViewById(R.id.filters_list);
        filters.expandGroup(0);
        idle();
        assertTrue(shows(filters, "Track") && shows(filters, "Tech"));
        // With group 0 expanded, flat position 1 is the first child row under the group header.
        filters.performItemClick(filters.getChildAt(1), 1, filters.getItemIdAtPosition(1));
        mActivity.onBackPressed();
        waitFor("the filtered sessions", () -> fragment("nav_agenda-filter") == null && !shows(fragment("nav_agenda").getView(), "Data at the edge"));
        assertTrue(shows(fragment("nav_agenda").getView(), "Designing for events"));
        assertFalse(shows(fragment("nav_agenda").getView(), "Opening keynote"));

        // two screens opened over the filtered agenda and closed: it applies its filter again
        int toasts = ShadowToast.shownToastCount();
        // The count taken above is the baseline, and a new toast after both screens close marks
        // the filter being applied again.
        openNav("nav_persons");
        openNav("nav_conversation");
        mActivity.onBackPressed();
        waitFor("the people again", () -> fragment("nav_conversation") == null);
        mActivity.onBackPressed();
        waitFor("the filter applied again", () -> fragment("nav_persons") == null && ShadowToast.shownToastCount() > toasts);
        // the events list over it: nothing while it covers the agenda, the filter once when it closes
        int applied = ShadowToast.shownToastCount();
        new OpenEventsListFunction().execute(fragment("nav_agenda"), mActivity);
        waitFor("the events list", () -> fragment("events") != null && fragment("events").getView() != null);
        // Idles with the events list open, so a filter toast raised while the agenda is covered
        // would already be counted before the back press and break the final equality.
        idle();
        mActivity.onBackPressed();
        waitFor("the filter applied on return", () -> fragment("events") == null && ShadowToast.shownToastCount() > applied);
        idle();
        // Exactly one more toast, so the filter was applied once, on return, and not while
        // covered.
        assertEquals(applied + 1, ShadowToast.shownToastCount());
    }
}
