/*
 * Drives the activation screen. Two fast taps on the scan icon must open only one scanner, which
 * then gives way to its no-camera notice. A wrong typed code must show an error dialog with a
 * fixed message. A valid code must show the blockers, and after agreeing to them the event's home
 * screen, the active person and a nav screen's translated label must follow. typeCode fills and
 * submits the "code" activation page, and dialogMessage reads the latest alert dialog's text.
 */
package com.prirero.android.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginFragmentViewTest extends AppTestCase {

    private void typeCode(String code) throws Exception {
        // Fills the input on the activation page named "code" and presses its send button.
        View page = activationPage("code");
        ((EditText) page.findViewById(R.id.input)).setText(code);
        page.findViewById(R.id.send).performClick();
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void typedCodeActivatesAfterAgreeingToBlockersAndWrongCodeShowsError() throws Exception {
        startApp();
        // two taps on the scan icon before the scanner opens give one scanner; OK on its
        // no-camera notice and Back bring the login screen again
        waitFor("the login screen", () -> fragment("login") != null);
        // Back-stack size before the taps. After both taps it must be exactly one more, so the
        // second tap added no screen.
        int entries = mActivity.getFragmentManager().getBackStackEntryCount();
        View scanIcon = mActivity.findViewById(R.id.scan_icon);
        scanIcon.performClick();
        scanIcon.performClick();
        waitFor("the scanner", () -> fragment("scan_qrcode") != null && fragment("nocamera") != null);
        idle();
        assertEquals(entries + 1, mActivity.getFragmentManager().getBackStackEntryCount());
        ((DialogFragment) fragment("nocamera")).dismiss();
        mActivity.onBackPressed();

        typeCode("EXP0000");
        waitFor("the error dialog", () -> fragment("error_dialog") != null);
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The error text ends with the code (1150).
        assertEquals("This activation code is not valid. (1150)", dialogMessage());
        ((DialogFragment) fragment("error_dialog")).dismiss();

        typeCode("EXP4712");
        waitFor("the blockers", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(dialogMessage().startsWith("Terms of use\nI agree"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Activation finishes only once the home fragment is present and the sync fragment is
        // gone.
        waitFor("the event's home screen", () -> fragment("home") != null && fragment("sync") == null);
        assertEquals("p_ben", PrireRoApplication.getInstance().getActiveEvent().getPersonId());
        // a nav screen's labels come from the bundled translations too
        assertTrue(shows(openNav("nav_votecomment").getView(), "Ask a question"));
    }
}
