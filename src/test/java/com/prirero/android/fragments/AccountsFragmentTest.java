/*
 * Follows an invitation link to an event, then removes the account through the accounts screen and
 * finally the event by a long press. Page 1 of the events pager holds invitations and page 0
 * events. Removing the only account empties the invitations page and shows its error layout, while
 * the event stays until its own removal, which also closes the home screen.
 */
package com.prirero.android.fragments;

import static com.prirero.android.fragments.EventsInvitationsPagerFragmentTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.prirero.android.AppTestCase;
import com.prirero.android.R;
import com.prirero.android.functions.OpenEventsListFunction;
import com.prirero.android.models.MeDocument;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountsFragmentTest extends AppTestCase {

    @Test
    public void removesTheAccountThenTheEvent() throws Exception {
        mActivity = EventsInvitationsPagerFragmentTest.openInvitationLink();
        waitFor("the invited event's home screen", () -> fragment("home") != null && fragment("sync") == null);
        new OpenEventsListFunction().execute(fragment("home"), mActivity);
        waitFor("the invitation listed", () -> fragment("events") != null && fragment("events").getView() != null
                && page(fragment("events"), 1).getAdapter().getItemCount() == 1);

        EventsInvitationsPagerFragment events = (EventsInvitationsPagerFragment) fragment("events");
        // Opens the accounts screen from the main toolbar's menu item while the events list is
        // showing.
        mActivity.getMainToolbar().getMenu().performIdentifierAction(R.id.menu_accounts, 0);
        waitFor("the accounts list", () -> fragment("accounts") != null && fragment("accounts").getView() != null);
        ListView accounts = (ListView) fragment("accounts").getView();
        assertEquals("anna@example.org", accounts.getAdapter().getItem(0));
        shadowOf(accounts).performItemClick(0);
        // Confirms the removal dialog that the row click opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the account removed", () -> accounts.getAdapter().getCount() == 0);
        assertTrue(MeDocument.getMeDocument().getAccounts().isEmpty());
        // events is the fragment captured before leaving for the accounts screen; its event rows
        // reload to one entry once the account is gone.
        waitFor("the list reloaded", () -> events.mEventRowInfosForEvents.size() == 1);

        mActivity.onBackPressed();
        waitFor("the list without accounts", () -> fragment("events") != null && fragment("events").getView() != null
                && ((View) page(fragment("events"), 1).getParent()).findViewById(R.id.error_layout).getVisibility() == View.VISIBLE
                && page(fragment("events"), 0).getAdapter().getItemCount() == 1);

        // A long press on the first event row asks to confirm removing the event.
        page(fragment("events"), 0).getLayoutManager().findViewByPosition(0).performLongClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the event removed", () -> MeDocument.getMeDocument().getEvents().isEmpty() && fragment("home") == null
                && page(fragment("events"), 0).getAdapter().getItemCount() == 0);
    }
}
