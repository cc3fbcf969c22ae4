/*
 * Exercises the login screen's e-mail and third-party-login activation pages against the test
 * node. An unknown address and a wrong password must each show the server's error dialog, and a
 * known address a mailbox toast. Valid credentials must install the account's only invitation and
 * reach the event's home screen.
 */
package com.prirero.android.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.prirero.android.AppTestCase;
import com.prirero.android.R;
import com.prirero.android.models.MeDocument;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ActivationPagerAdapterTest extends AppTestCase {

    private void send(String type, String input, String password) throws Exception {
        // activationPage pages the pager on until the page of that type is built, so send works
        // whichever page is current.
        View page = activationPage(type);
        ((EditText) page.findViewById(R.id.input)).setText(input);
        ((EditText) page.findViewById(R.id.password)).setText(password);
        page.findViewById(R.id.send).performClick();
    }

    /**
     * Dismisses the dialog and idles afterwards so the next send starts with no error dialog, and
     * a later wait for one cannot match this one.
     */
    private void assertErrorDialog(String message) throws Exception {
        waitFor("the error dialog", () -> fragment("error_dialog") != null);
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((DialogFragment) fragment("error_dialog")).dismiss();
        idle();
    }

    @Test
    public void invitationsByEmailAndByThirdPartyLogin() throws Exception {
        startApp();
        send("email", "nobody@example.org", "");
        assertErrorDialog("No invitations were found for this e-mail address. (1134)");
        send("email", "ben@example.org", "");
        waitFor("the confirmation", () -> "Check your mailbox".equals(ShadowToast.getTextOfLatestToast()));

        send("tpl", "anna", "wrong");
        assertErrorDialog("Wrong login or password. (1705)");
        send("tpl", "anna", "anna-pw");
        // the invitations screen installs anna's only invitation at once
        waitFor("the event's home screen", () -> fragment("home") != null && fragment("sync") == null);
        assertTrue(MeDocument.getCachedMeDocument().getAccounts().containsKey("anna@example.org"));
    }
}
