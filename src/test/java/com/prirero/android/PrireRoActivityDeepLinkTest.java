/*
 * Drives PrireRoActivity with view intents of the prirero scheme. An activation link given at
 * launch must sync the event to its home screen as p_anna. An invitation link delivered later must
 * add ben's account and end on a terms-of-use dialog. A host-less link must leave that dialog
 * showing.
 */
package com.prirero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.prirero.android.models.MeDocument;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PrireRoActivityDeepLinkTest extends AppTestCase {

    @Test
    public void activationAndInvitationLinksOpenTheEventAndTheInvitations() throws Exception {
        ActivityController<PrireRoActivity> app = Robolectric.buildActivity(PrireRoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("prirero://act?exp4711"))).setup();
        mActivity = app.get();
        // The home screen exists and the sync screen is gone once the first sync after activation
        // ends.
        waitFor("the event's home screen", () -> fragment("home") != null && fragment("sync") == null);
        assertEquals("p_anna", PrireRoApplication.getInstance().getActiveEvent().getPersonId());

        // newIntent hands the link to the running activity instead of building a new one.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("prirero://invite?invitationToken=tok-ben&email=ben@example.org")));
        // the invitations screen installs ben's only invitation at once: its code asks for blockers
        waitFor("the invitation's activation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(MeDocument.getCachedMeDocument().getAccounts().containsKey("ben@example.org"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Terms of use"));

        // a link of the app's scheme with no host is no activation nor invitation: the screen stays
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("prirero:invite")));
        idle();
        // The latest dialog is still the invitation's, since the host-less link opened nothing
        // over it.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
