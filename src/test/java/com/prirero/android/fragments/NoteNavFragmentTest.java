package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.models.NoteDocument;
import com.prirero.android.utils.RenderValues;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NoteNavFragmentTest extends AppTestCase {

    @Test
    public void createEditAndDeleteANote() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();

        openNav("nav_note");
        NoteNavFragment note = (NoteNavFragment) fragment("nav_note");
        write("Meet Ben at booth 12");
        waitFor("the new note saved", () -> fragment("nav_note") == null);
        assertEquals("Meet Ben at booth 12", db.get(NoteDocument.class, note.noteDocument.getId()).getContent());

        open("note_s_keynote");
        assertEquals("Ask about the roadmap.", ((EditText) mActivity.findViewById(R.id.edit_body)).getText().toString());
        write("Ask about pricing.");
        waitFor("the note updated", () -> fragment("nav_note") == null);
        assertEquals("Ask about pricing.", db.get(NoteDocument.class, "note_s_keynote").getContent());

        open("note_s_keynote");
        mActivity.getMainToolbar().getMenu().performIdentifierAction(R.id.menu_delete, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the note deleted", () -> fragment("nav_note") == null);
        assertThrows(DatabaseOperationException.class, () -> db.get(NoteDocument.class, "note_s_keynote"));
    }

    private void open(String docId) throws Exception {
        NavEventsUtils.runAction("prirero://nav?{\"id\":\"nav_note\",\"doc_id\":\"" + docId + "\"}", new RenderValues());
        waitFor("the note", () -> fragment("nav_note") != null && ((NoteNavFragment) fragment("nav_note")).noteDocument != null);
    }

    private void write(String text) throws Exception {
        ((EditText) mActivity.findViewById(R.id.edit_body)).setText(text);
        mActivity.getMainToolbar().getMenu().performIdentifierAction(R.id.menu_save, 0);
    }
}
