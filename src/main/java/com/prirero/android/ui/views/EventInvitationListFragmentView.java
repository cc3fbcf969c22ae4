/*
 * Displays an EventInvitationListFragment's rows of events and invitations in a grid list, with an
 * error panel that can take the list's place. setupViews must run before the other list methods,
 * because it creates mAdapter and mLayoutManager, which they all use. It builds the adapter with
 * its listener, installs the grid layout manager, attaches the adapter and themes the error panel.
 * Tapping an event either returns to the event already open or opens the tapped one. Tapping an
 * invitation installs it, and long-pressing an event asks for confirmation before a background
 * task removes it.
 */
package com.prirero.android.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.adapters.recyclerviews.EventAdapter;
import com.prirero.android.fragments.EventInvitationListFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.LockFragment;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.tasks.RemoveEventTask;

import java.util.Collections;
import java.util.List;

public class EventInvitationListFragmentView extends CoreFragmentView {

    /**
     * Built once in the constructor, so every view lookup happens a single time and each method
     * reuses the same widgets.
     */
    protected EventListViewHolder mHolder;
    protected final ServiceManager mSmgr = ServiceManager.getInstance();

    public EventInvitationListFragmentView(EventInvitationListFragment frg, View view) {
        super(frg, null, view);
        mHolder = new EventListViewHolder(view);
    }

    public class EventListViewHolder extends FragmentViewHolder {

        /**
         * Each field is cast from findViewById, so the layout must give these ids these widget
         * types or construction throws ClassCastException.
         */
        public final ObservableRecyclerView list;
        public final LinearLayout errorLayout;
        public final TextView errorLine1;
        public final TextView errorLine2;
        public final Button errorButton;

        protected EventListViewHolder(View view) {
            super(view);
            list = (ObservableRecyclerView) view.findViewById(R.id.recyclerview);
            errorLayout = (LinearLayout) view.findViewById(R.id.error_layout);
            errorLine1 = (TextView) view.findViewById(R.id.error_line_1);
            errorLine2 = (TextView) view.findViewById(R.id.error_line_2);
            errorButton = (Button) view.findViewById(R.id.error_button);
        }

    }

    /**
     * Both stay null until setupViews assigns them; filter, setEventRowInfos, cleanList and
     * getInvitationsCount dereference them.
     */
    public EventAdapter mAdapter;
    public GridLayoutManager mLayoutManager;

    @Override
    public FragmentViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        mAdapter = new EventAdapter(new EventAdapter.EventAdapterListener() {
            @Override
            public void onItemClick(View view, int position, final EventAdapter.EventRowInfo eventRowInfo) {
                DeviceHelper.hideKeyboard(view.getContext(), view);

                // Row type picks the action: EVENT rows open or reopen an event, INVITATION rows
                // install, and any other type is ignored.
                if (eventRowInfo.type == EventAdapter.EventRowInfo.Type.EVENT) {

                    // Uses identity (==), not equals, against the active event, and needs a
                    // non-empty back stack so there is an entry to pop back to.
                    if (mApp.getActiveEvent() != null && mApp.getActiveEvent() == eventRowInfo.event
                            && getFragment().getActivity().getFragmentManager().getBackStackEntryCount() > 0) {

                        // Reopen the current event
                        PrireRoActivity prireRoActivity = getFragment().getPrireRoActivity();
                        // Rethemes the activity before popping, so the event screen comes back
                        // with its own look.
                        prireRoActivity.themeViews();
                        // Pops synchronously, so the previous event screen is back before this
                        // click handler returns.
                        prireRoActivity.getFragmentManager().popBackStackImmediate();

                    } else {

                        // Clean back stack if previously active event was locked
                        clearBackStackAndRemoveEventLockFragment(mApp.getActiveEvent());
                        // Runs after the lock cleanup, so a previously active locked event's lock
                        // screens are already gone when the new event opens.
                        getFragment().openEvent(eventRowInfo.event);
                    }
                } else if (eventRowInfo.type == EventAdapter.EventRowInfo.Type.INVITATION) {
                    // Only the invitation's actcode is passed on; the fragment does the install.
                    getFragment().installInvitation(eventRowInfo.invitation.actcode);
                }
            }

            @Override
            public void onItemLongClick(View view, int position, final EventAdapter.EventRowInfo eventRowInfo) {
                // Long press acts only on EVENT rows; invitation rows get no dialog.
                if (eventRowInfo.type == EventAdapter.EventRowInfo.Type.EVENT) {
                    DialogFragment dfg = new DialogFragment() {
                        @Override
                        public Dialog onCreateDialog(Bundle savedInstanceState) {
                            DialogInterface.OnClickListener removeEventListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Calls super.onSuccess first so the base task's own handling
                                    // runs before this list drops the row and shows the toast.
                                    RemoveEventTask.RemoveEventAndClearUiTask removeEventAndClearUiTask = new RemoveEventTask.RemoveEventAndClearUiTask() {
                                        @Override
                                        protected void onSuccess(Boolean removingActiveEvent) {
                                            super.onSuccess(removingActiveEvent);
                                            mAdapter.removeEvent(eventRowInfo);
                                            displayShortToast(getTrHelper().findBundled("general.deleted"));
                                        }
                                    };

                                    // The removal runs in the task, and the row leaves the adapter
                                    // only in onSuccess, so a failed removal keeps the row.
                                    removeEventAndClearUiTask.safelyExecute(eventRowInfo.event);
                                }
                            };

                            TrHelper trHelper = getTrHelper();
                            return new AlertDialog.Builder(getActivity())
                                    .setCancelable(true)
                                    .setPositiveButton(trHelper.findBundled("general.ok"), removeEventListener)
                                    .setNegativeButton(trHelper.findBundled("general.cancel"), new DialogInterface.OnClickListener() {
                                        // Empty handler: the AlertDialog dismisses itself on this
                                        // button, so cancelling needs no extra work.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setTitle(trHelper.findBundled("eventslist.alertdeletion.title"))
                                    .setMessage(trHelper.findBundled("eventslist.alertdeletion.message"))
                                    .setIcon(R.drawable.ic_report_problem_grey600_48dp)
                                    .create();
                        }
                        @Override
                        public void onDestroyView() {
                            // When the dialog fragment is retained, clearing the dismiss message
                            // stops the teardown of its view from dismissing the dialog during a
                            // configuration change.
                            if (getDialog() != null && getRetainInstance()) {
                                getDialog().setDismissMessage(null);
                            }
                            super.onDestroyView();
                        }
                    };

                    // Shown under the tag "confirm" in the view's fragment manager.
                    dfg.show(getFragmentManager(), "confirm");
                }
            }

            @Override
            public void categoriesShown() {
                // Jumps back to the first row so the categories that appear are seen from the top.
                mLayoutManager.scrollToPositionWithOffset(0, 0);
            }
        });

        setLayoutManager();

        mHolder.list.setAdapter(mAdapter);
        themeViews();

    }

    /**
     * Does nothing for a null or unlocked event. Otherwise it clears the "event_lock_fragment"
     * back stack entries and closes the lock screen.
     */
    private void clearBackStackAndRemoveEventLockFragment(PrireRoEvent prireRoEvent) {
        if (prireRoEvent != null && prireRoEvent.isLocked()) {
            FragmentManager fragmentManager = getFragment().getActivity().getFragmentManager();
            FragmentHelper.clearFragmentsBackStack(fragmentManager, "event_lock_fragment");
            LockFragment.newInstance(true).cleanAndClose();
        }
    }

    public void setLayoutManager() {

        // Column count comes from resources, so it can differ per screen configuration.
        final int numberOfColumns = getFragment().getResources().getInteger(R.integer.events_number_of_colums);

        mLayoutManager = new GridLayoutManager(getFragment().getActivity(), numberOfColumns);

        // With 3 columns, each row of view type 2 has span 1, so three of them share a line, while
        // every other row gets span 3 and a full line.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 2 takes a single column, every other row spans the full width
                return mAdapter.getItemViewType(position) == 2 ? 1 : numberOfColumns;
            }
        });

        mHolder.list.setLayoutManager(mLayoutManager);

    }

    @Override
    protected void themeViews() {
        super.themeViews();

        // Without an "eventslist_nav" theme the method stops after the base theming and leaves the
        // error panel unstyled.
        JsonNode navTheme = ThemeHelper.getInstance().getContainerTheme().getNav("eventslist_nav");
        if(navTheme == null) return;

        JsonNode rowTheme = navTheme.get("eventslistnoresult_row");
        // The error panel is themed only when the nav theme has an "eventslist_noresult_row"
        // entry.
        if (rowTheme != null){
            Themer.themeTextView("title", mHolder.errorLine1, rowTheme);
            Themer.themeTextView("subtitle", mHolder.errorLine2, rowTheme);
            Themer.themeButton("button", mHolder.errorButton, rowTheme);
        }
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks observableScrollViewCallbacks) {
        mHolder.list.setScrollViewCallbacks(observableScrollViewCallbacks);
    }

    /**
     * An empty adapter takes the whole list in one addEvents call. Otherwise each row goes through
     * addEvent one at a time, and the input order is kept either way.
     */
    public void setEventRowInfos(List<EventAdapter.EventRowInfo> sortedEventRowInfos) {
        if(mAdapter.getItemCount() == 0){
            mAdapter.addEvents(sortedEventRowInfos);
        } else {
            for (EventAdapter.EventRowInfo filteredEventInfo : sortedEventRowInfos) {
                mAdapter.addEvent(filteredEventInfo);
            }
        }
    }

    public void cleanList() {
        // Replaces the adapter's contents with an empty list instead of removing rows one by one.
        mAdapter.setList(Collections.<EventAdapter.EventRowInfo>emptyList());
    }

    public int getInvitationsCount() {
        // Counts every row the adapter reports, whatever its type.
        return mAdapter.getItemCount();
    }

    /**
     * Swaps the list for the error panel and sets its texts. Each call replaces the button's
     * previous click listener.
     */
    public void showError(String line1, String line2, String buttonText, View.OnClickListener clickListener) {
        mHolder.list.setVisibility(View.GONE);
        mHolder.errorLayout.setVisibility(View.VISIBLE);
        mHolder.errorLine1.setText(line1);
        mHolder.errorLine2.setText(line2);
        mHolder.errorButton.setText(buttonText);
        mHolder.errorButton.setOnClickListener(clickListener);
    }

    /**
     * Restores visibility only; the error texts and button listener stay set for the next
     * showError.
     */
    public void hideError() {
        mHolder.list.setVisibility(View.VISIBLE);
        mHolder.errorLayout.setVisibility(View.GONE);
    }

    @Override
    public EventInvitationListFragment getFragment() {
        return (EventInvitationListFragment) mFrg;
    }

    public void filter(String filter) {
        // The adapter is filtered first, then the grid scrolls to the top so the results start at
        // the first row.
        mAdapter.filter(filter);
        mLayoutManager.scrollToPositionWithOffset(0, 0);
    }
}
