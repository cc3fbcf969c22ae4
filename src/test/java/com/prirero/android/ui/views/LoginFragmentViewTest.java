package com.prirero.android.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoginFragmentViewTest extends AppTestCase {

    private void typeCode(String code) throws Exception {
        View page = activationPage("code");
        ((EditText) page.findViewById(R.id.input)).setText(code);
        page.findViewById(R.id.send).performClick();
    }

    @Test
    public void typedCodeActivatesAfterAgreeingToBlockersAndWrongCodeShowsError() throws Exception {
        startApp();
        typeCode("EXP0000");
        waitFor("the error dialog", () -> fragment("error_dialog") != null);
        assertEquals("instantiation.invalid_activation_code (1150)", shadowMessage());
        ShadowDialog.getLatestDialog().dismiss();

        typeCode("EXP4712");
        waitFor("the blockers", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowMessage().startsWith("Terms of use\nI agree"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the event's home screen", () -> fragment("home") != null && fragment("sync") == null);
        assertEquals("p_ben", PrireRoApplication.getInstance().getActiveEvent().getPersonId());
    }

    private String shadowMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }
}
