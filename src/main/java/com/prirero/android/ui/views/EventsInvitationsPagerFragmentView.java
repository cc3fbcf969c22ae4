/*
 * Shows two EventInvitationListFragment pages, installed events and invitations, in a ViewPager
 * with tabs and a floating search button. The constructor wires the pager and opens the
 * invitations tab when the fragment's "show_invitations" argument is true. It links the tabs and
 * ties the search button to the search view's state. The methods that fill, clear or set errors on
 * the pages post their work to the root view, so it runs on the UI thread after the current
 * message. filter calls both pages directly.
 */
package com.prirero.android.ui.views;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.EventAdapter;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.EventInvitationListFragment;
import com.prirero.android.fragments.EventsInvitationsPagerFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;

import java.util.Collections;
import java.util.List;

public class EventsInvitationsPagerFragmentView extends CoreFragmentView {

    /**
     * True only while the user is dragging the pager. Settling or idle states set it back to
     * false.
     */
    protected boolean pagerIsSliding;
    /**
     * Both pages are created once when the view is built, and the adapter hands back these same
     * instances, so callers can always reach them through these fields.
     */
    protected EventInvitationListFragment mInstalledEventsPage = EventInvitationListFragment.newInstance();
    protected EventInvitationListFragment mInvitationsPage = EventInvitationListFragment.newInstance();

    protected final EventsInvitationsViewHolder mHolder;

    public EventsInvitationsPagerFragmentView(CoreFragment frg, View view) {
        super(frg, null, view);
        mHolder = new EventsInvitationsViewHolder(view);

        // Nested fragments need the child fragment manager, available from Android 4.2 (Jelly Bean
        // MR1). Older versions fall back to the view's own fragment manager.
        FragmentManager fragmentManager = DeviceHelper.isJellyBeanMR1() ? getFragment().getChildFragmentManager() : getFragmentManager();

        EventsInvitationsPagerAdapter pagerAdapter = new EventsInvitationsPagerAdapter(fragmentManager);
        mHolder.pager.setAdapter(pagerAdapter);
        // A limit of 3 is more than the two pages, so neither page is destroyed when the user
        // swipes away from it.
        mHolder.pager.setOffscreenPageLimit(3);

        Bundle arguments = getFragment().getArguments();
        // Missing arguments or a missing flag leave the pager on the installed tab at position 0.
        if(arguments != null && arguments.getBoolean("show_invitations", false)){
            mHolder.pager.setCurrentItem(EventsInvitationsPagerAdapter.INVITATIONS_POSITION);
        }

        // Called after the adapter and current item are set, so the tabs take their titles from
        // getPageTitle and mark the selected page.
        mHolder.slidingTabLayout.setupWithViewPager(mHolder.pager);

        mHolder.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The search button comes back on a page change only while the search view is
                // collapsed, so an open search stays without it.
                if (getFragment().isSearchViewIconified()) {
                    showFabSearchButton();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                pagerIsSliding = (state == ViewPager.SCROLL_STATE_DRAGGING);
            }
        });

        mHolder.search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the search view and hiding the button go together; onPageSelected brings
                // the button back once the search is collapsed again.
                getFragment().showSearchView();
                hideFabSearchButton();
            }
        });

    }

    @Override
    public FragmentViewHolder getViewHolder() {
        return null;
    }

    @Override
    public void setupViews() {

        themeViews();

    }



    @Override
    protected void themeViews() {
        super.themeViews();

        // The same "eventslist_nav" theme styles both the activity and the tab layout.
        JsonNode navTheme = mThemeHelper.getContainerTheme().getNav("eventslist_nav");
        getFragment().getPrireRoActivity().themeViews(navTheme);

        Themer.themeTabLayout("navigation_bar", mHolder.slidingTabLayout, navTheme);

    }

    @Override
    public void reThemeViews() {
        themeViews();
    }

    public void cleanLists() {

        // Posting defers the clearing to the UI thread, so this method can be called off the UI
        // thread.
        this.getView().post(new Runnable() {
            @Override
            public void run() {
                mInstalledEventsPage.cleanList();
                mInvitationsPage.cleanList();
            }
        });

    }

    public void showEventRowInfosInInstalledEvents(final List<EventAdapter.EventRowInfo> eventRowInfos) {

        this.getView().post(new Runnable() {
            @Override
            public void run() {
                // Sorts the caller's list in place, inside the posted runnable, so the list is
                // reordered only when the runnable runs.
                Collections.sort(eventRowInfos, new EventAdapter.EventRowComparator());
                mInstalledEventsPage.showEventRowInfos(eventRowInfos);

            }
        });

    }

    public void showEventRowInfosInInvitations(final List<EventAdapter.EventRowInfo> eventRowInfos) {

        this.getView().post(new Runnable() {
            @Override
            public void run() {
                Collections.sort(eventRowInfos, new EventAdapter.EventRowComparator());
                // Invitations go through showEventRowInfosForInvitations, not showEventRowInfos as
                // the installed page does.
                mInvitationsPage.showEventRowInfosForInvitations(eventRowInfos);
            }
        });

    }


    @Override
    public EventsInvitationsPagerFragment getFragment() {
        return (EventsInvitationsPagerFragment) mFrg;
    }

    public void filter(String filter) {
        // Runs right away on both pages with the same filter text.
        mInstalledEventsPage.filter(filter);
        mInvitationsPage.filter(filter);
    }

    public void hideFabSearchButton() {
        mHolder.search.hide();
    }

    public void showFabSearchButton() {
        mHolder.search.show();
    }

    public void noInstalledEvent() {
        this.getView().post(new Runnable() {
            @Override
            public void run() {
                mInstalledEventsPage.noInstalledEvent();
            }
        });
    }

    public void noAccountError() {
        this.getView().post(new Runnable() {
            @Override
            public void run() {
                mInvitationsPage.noAccountError();
            }
        });
    }

    public void noInvitationError() {
        this.getView().post(new Runnable() {
            @Override
            public void run() {
                mInvitationsPage.noInvitationError();
            }
        });
    }

    public void noInternetConnection() {
        this.getView().post(new Runnable() {
            @Override
            public void run() {
                mInvitationsPage.noInternetConnection();
            }
        });
    }

    /**
     * Only two pages exist: position 0 is installed events and position 1 is invitations.
     */
    class EventsInvitationsPagerAdapter extends FragmentStatePagerAdapter {

        private static final int NUM_ITEMS = 2;
        public static final int INSTALLED_POSITION = 0;
        public static final int INVITATIONS_POSITION = 1;

        public EventsInvitationsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 gets the "INVITATIONS" title. Titles are fixed strings,
            // not looked up through translation.
            String pageTitle = "INVITATIONS";
            switch (position) {
                case INSTALLED_POSITION:
                    pageTitle = "INSTALLED";
                    break;
            }

            return pageTitle;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 maps to the invitations page.
            Fragment eventsPage = mInvitationsPage;
            switch (position) {
                case INSTALLED_POSITION:
                    eventsPage = mInstalledEventsPage;
                    break;
            }

            return eventsPage;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        /**
         * The empty body means the page states handed back after recreation are not applied; the
         * pages come from the fields above.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

    public class EventsInvitationsViewHolder extends FragmentViewHolder {

        public final ViewPager pager;
        public final TabLayout slidingTabLayout;
        public final FloatingActionButton search;

        protected EventsInvitationsViewHolder(View rootView) {
            super(rootView);

            pager = (ViewPager) rootView.findViewById(R.id.viewpager);
            slidingTabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
            search = (FloatingActionButton) rootView.findViewById(R.id.search);

        }

    }


}
