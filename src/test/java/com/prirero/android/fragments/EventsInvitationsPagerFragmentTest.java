/*
 * Covers installing an event from an invitation link. An activity started with the link's VIEW
 * intent ends on the invited event's home screen after one activation on the node, with the
 * account recorded in the cached me document. The events list then shows one installed event and
 * one invitation on its two pages. Its search empties both pages for a query that matches nothing,
 * and tapping the installed event reopens its home without a further activation.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.functions.OpenEventsListFunction;
import com.prirero.android.models.MeDocument;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EventsInvitationsPagerFragmentTest extends AppTestCase {

    /** The user taps the invitation link of their mail, as the directory service sends it. */
    static PrireRoActivity openInvitationLink() {
        // setup() takes the activity through create, start and resume, so the link in the intent
        // is handled as on a cold start.
        return Robolectric.buildActivity(PrireRoActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("prirero://invite?email=anna@example.org&invitationToken=tok-anna"))).setup().get();
    }

    /** The recycler list of the pager's page: 0 installed events, 1 invitations. */
    static RecyclerView page(android.app.Fragment events, int position) {
        ViewPager pager = (ViewPager) events.getView().findViewById(R.id.viewpager);
        RecyclerView list = (RecyclerView) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position).getView().findViewById(R.id.recyclerview);
        // The list is measured and laid out at a fixed 480x800 before use, so its layout manager
        // has child views to find by position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void invitationInstallsItsEventAndTheListSearchesAndOpensIt() throws Exception {
        mActivity = openInvitationLink();
        // the new account's only invitation is installed at once
        waitFor("the invited event's home screen", () -> fragment("home") != null && fragment("sync") == null);
        // A single activation shows that the invitation installed its event without a second
        // activation.
        assertEquals(1, mNode.activations);
        assertTrue(MeDocument.getCachedMeDocument().getAccounts().containsKey("anna@example.org"));

        new OpenEventsListFunction().execute(fragment("home"), mActivity);
        waitFor("both tabs filled", () -> fragment("events") != null && fragment("events").getView() != null
                && page(fragment("events"), 0).getAdapter().getItemCount() == 1 && page(fragment("events"), 1).getAdapter().getItemCount() == 1);
        TextView dates = (TextView) page(fragment("events"), 0).getLayoutManager().findViewByPosition(0).findViewById(R.id.subtitle);
        assertEquals("Sep 12, 2017 - Sep 14, 2017", dates.getText().toString());

        fragment("events").getView().findViewById(R.id.search).performClick();
        SearchView search = (SearchView) mActivity.getMainToolbar().getMenu().findItem(R.id.search).getActionView();
        search.setQuery("no such event", false);
        // The sum over both pages is zero, so the query filters installed events and invitations
        // alike.
        assertEquals(0, page(fragment("events"), 0).getAdapter().getItemCount() + page(fragment("events"), 1).getAdapter().getItemCount());
        // Clears the query, so the later tap finds the installed event's row again.
        search.setQuery("", false);

        page(fragment("events"), 0).getLayoutManager().findViewByPosition(0).performClick();
        waitFor("the event's home screen again", () -> fragment("events") == null && fragment("home") != null && fragment("sync") == null);
        // Still one: opening an event that is already installed does not activate it again.
        assertEquals(1, mNode.activations);
    }
}
