/*
 * Shows a sorted list of event rows and handles what follows from it: opening an event, installing
 * an invitation by activation code, and error screens with action buttons for missing accounts,
 * invitations, internet or installed events. Rows and scroll callbacks handed in before the view
 * exists are stored in fields and applied in onCreateView; later calls forward them straight to
 * mView. The list, scroll, filter and invitation-list methods skip view work while mView is null,
 * but cleanList, onConfigurationChanged and the error-screen methods use it directly, so they need
 * the view to be created first.
 */
package com.prirero.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.EventAdapter;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.ui.views.EventInvitationListFragmentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventInvitationListFragment extends CoreFragment {

    protected static final String TAG = EventInvitationListFragment.class.getSimpleName();

    protected EventInvitationListFragmentView mView;

    /**
     * Kept so callbacks set before onCreateView can be attached once the view is built.
     */
    private ObservableScrollViewCallbacks mObservableScrollViewCallbacks;

    /**
     * Sorted copy of the last rows shown; it survives view recreation and is re-applied in
     * onCreateView.
     */
    private List<EventAdapter.EventRowInfo> eventRowInfos;

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static EventInvitationListFragment newInstance() {
        EventInvitationListFragment fragment = new EventInvitationListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public EventInvitationListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false, false);
        setOwnToolbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_events_list);

        mView = new EventInvitationListFragmentView(this, view);

        mView.setupViews();

        if (mObservableScrollViewCallbacks != null) {
            mView.setScrollViewCallbacks(mObservableScrollViewCallbacks);
        }

        if (eventRowInfos != null) {
            mView.setEventRowInfos(eventRowInfos);
        }

        return mView.getView();
    }

    /**
     * The view's layout manager is rebuilt on every configuration change, such as a rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mView.setLayoutManager();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setNavMenu() {

    }

    @Override
    public void setTitle() {
        setTitle(getTrHelper().findBundled("eventslist.title"));

    }

    public void cleanList() {
        mView.cleanList();
    }


    /**
     * The rows are copied into the fragment's own list, so later changes to the caller's list do
     * not reach it, then ordered with EventRowComparator. The view is updated only if it exists;
     * otherwise onCreateView applies the list.
     */
    public void showEventRowInfos(List<EventAdapter.EventRowInfo> evRowInfos) {
        if (eventRowInfos == null) {
            eventRowInfos = new ArrayList<>();
        }
        eventRowInfos.clear();
        eventRowInfos.addAll(evRowInfos);

        // sort the list
        Collections.sort(eventRowInfos, new EventAdapter.EventRowComparator());

        if (mView != null) {
            mView.setEventRowInfos(eventRowInfos);
        }
    }


    /**
     * Same as showEventRowInfos, then shows the no-invitations screen when the view reports zero
     * invitations; nothing is shown while the view is absent.
     */
    public void showEventRowInfosForInvitations(List<EventAdapter.EventRowInfo> eventRowInfos) {
        this.showEventRowInfos(eventRowInfos);
        if (mView != null && mView.getInvitationsCount() == 0) {
            noInvitationError();
        }
    }

    /**
     * Two fragment managers are used: the activity's to clear the fullscreen container, and this
     * fragment's own to find the "home" fragment.
     */
    public void openEvent(PrireRoEvent event) {

        FragmentManager fm = getActivityFragmentManager();
        Fragment home = getFragmentManager().findFragmentByTag("home");
        // remove the fullscreen fragment unless the event list is on top of the back stack
        if (!isEventListOnTopOfBackStack(fm)) {
            Fragment f = fm.findFragmentById(R.id.fullscreen_container);
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(f);
            ft.commit();
        }

        // if the home screen is open, swith to the right event
        if (mApp.getActiveEvent() != null && mApp.getActiveEvent().equals(event) && mApp.getActiveEvent().isInitialLoadCompleted() && home != null) {
            // Only re-theming is needed when this event is already active, fully loaded and home
            // exists; every other case, including no active event, starts a sync for the event.
            getPrireRoActivity().themeViews();
        } else {
            // if home is not yet open, download data
            SyncFragment.startSyncFragmentWithPendingEvent(event);
        }
    }

    /**
     * True only when the back stack is non-empty and its last entry is named "events", e.g.
     * entries home then events give true, events then accounts give false.
     */
    private boolean isEventListOnTopOfBackStack(FragmentManager fm) {
        return fm.getBackStackEntryCount() > 0 && fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName().equals("events");
    }


    /**
     * The active event is cleared first so the sync starts with no event active.
     */
    public void installInvitation(String actcode) {
        // reset the active event
        mApp.setActiveEvent(null);
        SyncFragment.startSyncFragmentWithActCode(actcode, false);
    }


    /**
     * Error screen whose button opens the login fragment.
     */
    public void noAccountError() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginFragment();
            }
        };
        mView.showError(TrHelper.getInstance().findBundled("eventslist.invitations.noaccounts.title"),
                TrHelper.getInstance().findBundled("eventslist.invitations.noaccounts.subtitle"),
                TrHelper.getInstance().findBundled("eventslist.invitations.noaccounts.button"),
                listener);
    }

    /**
     * The button swaps the parent fragment for an accounts screen whose reloadEventList reloads
     * the invitation list in that parent.
     */
    public void noInvitationError() {

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Fragment parentFragment;
                // getParentFragment exists only from Android 4.2 (API 17); on older versions the
                // fragment in the fullscreen container is taken as the parent.
                if (DeviceHelper.isJellyBeanMR1()) {
                    parentFragment = getParentFragment();
                } else {
                    parentFragment = getPrireRoActivity().getFragmentManager().findFragmentById(R.id.fullscreen_container);
                }

                // Added to the back stack as "accounts", so pressing back undoes the transaction
                // and restores the parent.
                getActivity().getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .remove(parentFragment)
                        .add(R.id.fullscreen_container, new AccountsFragment() {

                            @Override
                            public void reloadEventList() {
                                // The cast expects the parent to be an
                                // EventsInvitationsPagerFragment; with no parent the reload is
                                // skipped.
                                if (parentFragment != null) {
                                    ((EventsInvitationsPagerFragment) parentFragment).reloadEventInvitationList();
                                }
                            }
                        }, "accounts")
                        .addToBackStack("accounts").commit();
            }
        };

        mView.showError(TrHelper.getInstance().findBundled("eventslist.invitations.noevents.title"),
                TrHelper.getInstance().findBundled("eventslist.invitations.noevents.subtitle"),
                TrHelper.getInstance().findBundled("eventslist.invitations.noevents.button"),
                listener);

    }

    /**
     * The button opens the system Wi-Fi settings.
     */
    public void noInternetConnection() {

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentOpenWifi = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                intentOpenWifi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Started only when some activity can handle the intent, so devices without that
                // screen do not throw ActivityNotFoundException.
                if (intentOpenWifi.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intentOpenWifi);
                }
            }
        };
        mView.showError(TrHelper.getInstance().findBundled("eventslist.invitations.nointernet.title"),
                TrHelper.getInstance().findBundled("eventslist.invitations.nointernet.subtitle"),
                TrHelper.getInstance().findBundled("eventslist.invitations.nointernet.button"),
                listener);
    }

    /**
     * Same as noAccountError, but with the installed-events texts.
     */
    public void noInstalledEvent() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginFragment();
            }
        };

        mView.showError(TrHelper.getInstance().findBundled("eventslist.installed.noevents.title"),
                TrHelper.getInstance().findBundled("eventslist.installed.noevents.subtitle"),
                TrHelper.getInstance().findBundled("eventslist.installed.noevents.button"),
                listener);

    }

    private void openLoginFragment() {
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentHelper.addLoginFragment(fm);
    }

    /**
     * Stores the callbacks for onCreateView and applies them at once if the view already exists.
     */
    public void setScrollViewCallbaks(ObservableScrollViewCallbacks observableScrollViewCallbacks) {
        mObservableScrollViewCallbacks = observableScrollViewCallbacks;
        if (mView != null) {
            mView.setScrollViewCallbacks(observableScrollViewCallbacks);
        }

    }

    /**
     * Filtering is done by the view; a query given before the view exists is dropped, not stored.
     */
    public void filter(String query) {
        if (mView != null) {
            mView.filter(query);
        }
    }

}
