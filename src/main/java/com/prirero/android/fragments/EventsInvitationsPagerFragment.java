/*
 * Shows installed events and the invitations of every registered account, and drives the toolbar
 * menu for adding an event, opening accounts and searching. onCreateView builds the view helper
 * and calls loadEventInvitationList. That method reuses the two cached row-info lists when they
 * are non-empty. Otherwise it starts background load tasks, whose results the two inner converter
 * tasks turn into row infos. The converters pass their rows to the view and append them to the
 * caches, so a reload must clear both lists first or rows would repeat. currentSearchQuery keeps
 * search state across rebuilds of the menu.
 */
package com.prirero.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.EventAdapter;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.prirero.android.metadata.UiErrorsCodes;
import com.prirero.android.reporting.utils.CrittercismUtils;
import com.prirero.android.tasks.LoadIntalledEventsTask;
import com.prirero.android.tasks.LoadInvitationsFromThirdPartyLoginTask;
import com.prirero.android.tasks.LoadInvitationsTask;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.ui.views.EventsInvitationsPagerFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class EventsInvitationsPagerFragment extends CoreFragment {

    /**
     * Argument key whose value is compared with an account id; when that account returns exactly
     * one invitation, the invitation is installed automatically and the key is removed so this
     * happens only once.
     */
    public static final String NEW_ACCOUNT = "new_account";
    public static final String SHOW_INVITATIONS = "show_invitations";
    private static final String BREAD_CRUMB_NAME = "event list";
    /**
     * View helper created in onCreateView; the menu handlers, search callbacks and task callbacks
     * all call it, so they depend on onCreateView having run first.
     */
    protected EventsInvitationsPagerFragmentView mView;

    /**
     * Cache of converted rows for installed events; while non-empty, loadEventInvitationList shows
     * it again instead of starting a new load.
     */
    protected List<EventAdapter.EventRowInfo> mEventRowInfosForEvents = new ArrayList<>();
    /**
     * Cache of converted invitation rows, filled by each account's InvitationToEventRowInfo task
     * in turn as its results arrive.
     */
    protected List<EventAdapter.EventRowInfo> mEventRowInfosForInvitations = new ArrayList<>();

    /**
     * Recomputed on every onCreateView; onResume and onPause read it to decide whether to touch
     * the back button.
     */
    protected boolean mActivatedActiveEventAtStart;
    // Search
    protected String currentSearchQuery;
    /**
     * Created fresh in every onStart and unregistered in onStop, so it only receives broadcasts
     * while the fragment is started.
     */
    protected BroadcastReceiver mThemeUpdateReceiver;
    private SearchView searchView;
    private MenuItem searchButton;
    private MenuItem accountsButton;
    private MenuItem addEventButton;
    /**
     * Set when the view is torn down and consumed by the next onCreateAnimator call, which then
     * suppresses the normal enter animation.
     */
    private boolean viewsHaveBeenDestroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwnToolbar(false);
    }

    @Override
    public void onStop() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mThemeUpdateReceiver);
        CrittercismUtils.leaveCloseScreenBreadcrumb(BREAD_CRUMB_NAME);

        super.onStop();
    }

    @Override
    public void onStart() {
        // The open-screen breadcrumb here pairs with the close-screen breadcrumb left in onStop.
        CrittercismUtils.leaveOpenScreenBreadcrumb(BREAD_CRUMB_NAME);

        super.onStart();
        registerBackPressedListener();
        // Register the theme update receiver
        mThemeUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Theme changed: re-apply it to the views
                mView.reThemeViews();
            }
        };
        // Only broadcasts sent through the same LocalBroadcastManager with exactly this action
        // string reach the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mThemeUpdateReceiver,
                new IntentFilter("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // True only when an active event exists and its initial load has completed; evaluated
        // before the view is built.
        mActivatedActiveEventAtStart =
                mApp.getActiveEvent() != null && mApp.getActiveEvent().isInitialLoadCompleted();
        View view = inflateFragmentView(inflater, container, R.layout.fragment_events);
        mView = new EventsInvitationsPagerFragmentView(this, view);
        mView.setupViews();

        // On a view recreated after back navigation, the cached row lists are still filled, so
        // this shows them without loading anything.
        loadEventInvitationList();

        return mView.getView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When no fully loaded active event existed at view creation, this screen hides the back
        // button, and onPause shows it again so later screens get it back.
        if (!isActivatedActiveEventAtStart()) {
            getPrireRoActivity().hideBackButton();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isActivatedActiveEventAtStart()) {
            getPrireRoActivity().showBackButton();
        }
    }

    @Override
    public void setTitle() {
        setTitle(getTrHelper().findBundled("eventslist.title"));
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Example: this fragment is removed for AccountsFragment, so onDestroyView sets the flag;
        // popping back then calls this with enter true, and the freeze animator is used instead of
        // the transition. The flag is reset right away, so only that first enter is affected.
        final boolean shouldNotAnimate = enter && viewsHaveBeenDestroyed;
        viewsHaveBeenDestroyed = false;

        return shouldNotAnimate ? AnimatorInflater.loadAnimator(getActivity(), R.animator.freeze) : super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewsHaveBeenDestroyed = true;
    }

    @Override
    public void setNavMenu() {
        // Rebuilds the whole menu on every call, so item references and listeners are replaced
        // each time.
        getActionBar().show();
        clearMenu();

        Menu menu = inflateMenu(R.menu.add_event_menu);

        // Add event
        addEventButton = menu.findItem(R.id.menu_add_event);
        addEventButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The login fragment is added inside the callback, using the FragmentManager that
                // AppHelper supplies rather than this fragment's own.
                AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                    @Override
                    public void onAppVisible(FragmentManager currentFragmentManager) {
                        FragmentHelper.addLoginFragment(currentFragmentManager);
                    }
                });

                return true;
            }
        });

        // Accounts
        accountsButton = menu.findItem(R.id.menu_accounts);
        accountsButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                    @Override
                    public void onAppVisible(FragmentManager currentFragmentManager) {
                        // Swaps this fragment for an anonymous AccountsFragment whose
                        // reloadEventList calls back into this instance. The transaction goes on
                        // the back stack, so back brings this fragment back with a fresh view.
                        currentFragmentManager
                                .beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .remove(EventsInvitationsPagerFragment.this)
                                .add(R.id.fullscreen_container, new AccountsFragment() {
                                    @Override
                                    public void reloadEventList() {
                                        EventsInvitationsPagerFragment.this.reloadEventInvitationList();
                                    }
                                }, "accounts")
                                .addToBackStack("accounts")
                                .commit();
                    }
                });

                // Returning false leaves the click unconsumed, so further menu handling may still
                // run, unlike the add-event handler which returns true.
                return false;
            }
        });

        //Check if we have any registered accounts. If we do make the account button visible
        if (MeDocument.getCachedMeDocument().getAccounts().size() > 0) {
            accountsButton.setVisible(true);
        }

        // Search
        searchButton = menu.findItem(R.id.search);
        searchView = (SearchView) searchButton.getActionView();
        // Turns off keyboard suggestions for the query field.
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, because filtering already happens on every text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke is stored for later restoring and applied as a live filter.
                currentSearchQuery = query;
                mView.filter(query);
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets SearchView carry on with its default close behaviour after
                // the query is reset and the keyboard is hidden.
                hideSearchView();
                DeviceHelper.hideKeyboard(getActivity(), getView());
                return false;
            }
        });

        // Restores an earlier search after the menu is rebuilt. The query is set without
        // submitting, and focus is cleared so the keyboard does not open on its own.
        if (!Strings.isNullOrEmpty(currentSearchQuery)) {
            searchView.setQuery(currentSearchQuery, false);
            searchView.clearFocus();
            showSearchView();
        } else {
            mView.showFabSearchButton();
            hideSearchView();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Three cases apply. An open search is closed. If a "home" fragment exists, the activity
        // is rethemed and this fragment removes itself only when the back stack is empty,
        // otherwise false leaves default back handling to run. With no home fragment, the task
        // moves to the background instead of finishing.
        Fragment home = getFragmentManager().findFragmentByTag("home");
        // A visible search item marks search as open, because hideSearchView always hides it.
        if (searchButton != null && searchButton.isVisible()) {
            hideSearchView();
            return true;
        } else if (home != null) {
            getPrireRoActivity().themeViews();
            int numberOfFragmentsInStack = getFragmentManager().getBackStackEntryCount();
            if (numberOfFragmentsInStack == 0) {
                getFragmentManager().beginTransaction().remove(this).commit();
                return true;
            }
            return false;
        } else {
            getActivity().moveTaskToBack(true);
            return true;
        }
    }

    public boolean isActivatedActiveEventAtStart() {
        return mActivatedActiveEventAtStart;
    }

    /**
     * Needs setNavMenu to have run, since all three menu fields and searchView are assigned there.
     */
    public void showSearchView() {
        accountsButton.setVisible(false);
        addEventButton.setVisible(false);
        searchButton.setVisible(true);

        searchButton.expandActionView();
        searchView.setIconified(false);
    }

    public void hideSearchView() {
        mView.showFabSearchButton();
        // Setting an empty query goes through the text listener set in setNavMenu, which also
        // empties currentSearchQuery and clears the filter.
        searchView.setQuery("", false);

        // Recomputed from the cached document because accounts may have been added or removed
        // since the menu was built.
        accountsButton.setVisible(MeDocument.getCachedMeDocument().getAccounts().size() > 0);
        addEventButton.setVisible(true);
        searchButton.setVisible(false);
    }

    public boolean isSearchViewIconified() {
        return searchView.isIconified();
    }

    /**
     * The caches must be emptied first, or loadEventInvitationList would simply redisplay them and
     * the converter tasks would append duplicates.
     */
    public void reloadEventInvitationList() {
        mEventRowInfosForEvents.clear();
        mEventRowInfosForInvitations.clear();
        mView.cleanLists();
        loadEventInvitationList();
    }

    public void loadEventInvitationList() {

        // Installed events
        if (mEventRowInfosForEvents.size() > 0) {
            mView.showEventRowInfosInInstalledEvents(mEventRowInfosForEvents);
        } else {
            final Date eventsStartTime = new Date();
            new LoadIntalledEventsTask() {
                @Override
                protected void onSuccess(Collection<PrireRoEvent> prireRoEvents) {
                    // A null or empty result shows the no-installed-event state and skips
                    // conversion.
                    if (prireRoEvents != null && !prireRoEvents.isEmpty()) {

                        Date eventTimeEnd = new Date();
                        // Elapsed time in milliseconds, for example a start at 1000 and an end at
                        // 1250 logs 250 ms.
                        PrireRoLog.i(CoreFragment.TAG, "Load installed event took " + (eventTimeEnd.getTime() - eventsStartTime.getTime()) + " ms");

                        new EventToEventRowInfo(prireRoEvents).execute();
                    } else {
                        mView.noInstalledEvent();
                    }
                }
            }.execute();
        }

        // Invitations
        if (mEventRowInfosForInvitations.size() > 0) {
            mView.showEventRowInfosInInvitations(mEventRowInfosForInvitations);
        } else {
            // if we have no accounts, return error
            if (MeDocument.getCachedMeDocument().getAccounts().size() == 0) {
                mView.noAccountError();
            } else {
                // Load the invitations of each account
                for (final MeDocument.AccountType accountType : MeDocument.getCachedMeDocument().getAccounts().values()) {
                    // Only the Email and ThirdPartyClient types start a task; an account of any
                    // other type is skipped.
                    if (accountType.getType() == MeDocument.AccountType.Type.Email) {
                        // Expired account: show error
                        if (accountType.expired) {
                            mView.noInvitationError();
                        } else {
                            final Date emailStartTime = new Date();
                            new LoadInvitationsTask(accountType.id, accountType.token) {
                                @Override
                                public void accountExpired() {
                                    // Update the view on the main thread
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mView.noInvitationError();
                                        }
                                    });
                                }

                                @Override
                                public void noInternet() {
                                    // Update the view on the main thread
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mView.noInternetConnection();
                                        }
                                    });
                                }

                                @Override
                                protected void onSuccess(List<Invitation> invitations) {
                                    if (invitations != null) {
                                        // Example: arguments hold NEW_ACCOUNT "abc", this
                                        // account's id is "abc", and exactly one invitation comes
                                        // back; that invitation's actcode is installed and the key
                                        // removed, so a later reload does not install it again.
                                        if (invitations.size() == 1 && getArguments() != null && getArguments().getString(NEW_ACCOUNT) != null
                                                && getArguments().getString(NEW_ACCOUNT).equals(accountType.id)) {
                                            // Fire sync
                                            final String actCode = invitations.get(0).actcode;
                                            installInvitation(actCode);
                                            getArguments().remove(NEW_ACCOUNT);
                                        }

                                        Date emailEndTime = new Date();
                                        PrireRoLog.i(CoreFragment.TAG, "Load email invitations took " + (emailEndTime.getTime() - emailStartTime.getTime()) + " ms");

                                        // An empty list is still converted; only a null result
                                        // skips conversion.
                                        new InvitationToEventRowInfo(invitations).execute();
                                    }
                                }

                            }.execute();
                        }
                    } else if (accountType.getType() == MeDocument.AccountType.Type.ThirdPartyClient) {
                        final Date thirdPartyStartTime = new Date();
                        new LoadInvitationsFromThirdPartyLoginTask(accountType.endpoint, accountType.credentials) {
                            @Override
                            protected void failed(int errorCode) {
                                // A 401 response shows a dialog, drops the account from the cached
                                // document and saves it. If saving fails the error is only printed
                                // and the in-memory removal stays. Any other code only shows a
                                // dialog.
                                if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    ErrorUiNotifier.showDialogBundled(UiErrorsCodes.AccountError.TPLInvitationsUnauthorizedError,
                                            "account.tpl.unauthorized");
                                    // Remove account
                                    try {
                                        MeDocument.getCachedMeDocument().getAccounts().remove(accountType.id);
                                        MeDocument.getCachedMeDocument()
                                                .saveMeDocument();
                                    } catch (LocalDbTask.LocalDbException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ErrorUiNotifier.showDialogBundled(UiErrorsCodes.AccountError.TPLInvitationsFailedError, "account.tpl.invitations_failed");
                                }
                            }

                            @Override
                            protected void success(LoadInvitationsFromThirdPartyLoginTask.ThirdPartyLoginResponse thirdPartyLoginResponse) {
                                // The same single-invitation auto-install check as the email
                                // branch, applied to the third-party response.
                                if (thirdPartyLoginResponse != null && thirdPartyLoginResponse.invitations != null) {
                                    if (thirdPartyLoginResponse.invitations.size() == 1 && getArguments() != null &&
                                            getArguments().getString(NEW_ACCOUNT) != null
                                            && getArguments().getString(NEW_ACCOUNT).equals(accountType.id)) {
                                        // Fire sync
                                        final String actCode = thirdPartyLoginResponse.invitations.get(0).actcode;
                                        installInvitation(actCode);
                                        getArguments().remove(NEW_ACCOUNT);
                                    }
                                    Date thirdPartyEndTime = new Date();
                                    PrireRoLog.i(CoreFragment.TAG, "Load third party login invitations took " + (thirdPartyEndTime.getTime() - thirdPartyStartTime.getTime()) + " ms");

                                    new InvitationToEventRowInfo(thirdPartyLoginResponse.invitations).execute();
                                }
                            }
                        }.execute();
                    }
                }
            }
        }
    }

    private void installInvitation(String actCode) {
        // Fire sync
        mApp.setActiveEvent(null);
        SyncFragment.startSyncFragmentWithActCode(actCode, false);
    }


    /**
     * Turns invitations into row infos off the main thread. start is taken in onPreExecute and the
     * elapsed time is logged on success.
     */
    public class InvitationToEventRowInfo extends AsyncTask<Object, Void, List<EventAdapter.EventRowInfo>> {

        private List<Invitation> invitations;
        private Date start;
        private Date end;

        public InvitationToEventRowInfo(List<Invitation> invitations) {
            this.invitations = invitations;
        }

        @Override
        protected void onPreExecute() {
            start = new Date();
        }

        @Override
        protected List<EventAdapter.EventRowInfo> doInBackground(Object... params) throws Exception {
            List<EventAdapter.EventRowInfo> rowInfos = new ArrayList<>();
            for (Invitation invitation : invitations) {
                // Each invitation maps to exactly one row, in the list's order.
                rowInfos.add(EventAdapter.preCalculateRowInfoForInvitation(invitation));
            }
            return rowInfos;
        }

        @Override
        protected void onSuccess(List<EventAdapter.EventRowInfo> eventRowInfos) {
            end = new Date();
            PrireRoLog.i(CoreFragment.TAG, "Invitation to event info took " + (end.getTime() - start.getTime()) + " ms");
            // Only this batch goes to the view, while the cache accumulates the batches of every
            // account.
            mView.showEventRowInfosInInvitations(eventRowInfos);
            mEventRowInfosForInvitations.addAll(eventRowInfos);
        }

    }

    /**
     * Turns loaded events into row infos in the background, with the same timing and logging as
     * the invitation converter.
     */
    public class EventToEventRowInfo extends AsyncTask<Object, Void, List<EventAdapter.EventRowInfo>> {

        private Collection<PrireRoEvent> prireRoEvents;
        private Date start;
        private Date end;

        public EventToEventRowInfo(Collection<PrireRoEvent> prireRoEvents) {
            this.prireRoEvents = prireRoEvents;
        }

        @Override
        protected void onPreExecute() {
            start = new Date();
        }

        @Override
        protected List<EventAdapter.EventRowInfo> doInBackground(Object... params) throws Exception {
            List<EventAdapter.EventRowInfo> rowInfos = new ArrayList<>();
            for (PrireRoEvent event : prireRoEvents) {
                // One row per event, in the collection's iteration order.
                rowInfos.add(EventAdapter.preCalculateRowInfoForEvent(event));
            }
            return rowInfos;
        }

        @Override
        protected void onSuccess(List<EventAdapter.EventRowInfo> eventRowInfos) {
            end = new Date();
            PrireRoLog.i(CoreFragment.TAG, "Events to event info took " + (end.getTime() - start.getTime()) + " ms");
            // Caching before display keeps the list complete for the next loadEventInvitationList
            // call, which reuses it instead of reloading.
            mEventRowInfosForEvents.addAll(eventRowInfos);
            mView.showEventRowInfosInInstalledEvents(eventRowInfos);
        }

    }

}
