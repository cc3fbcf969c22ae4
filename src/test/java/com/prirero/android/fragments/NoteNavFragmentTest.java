/*
 * Takes a note through its editor: autosave while typing, an explicit save of a new note, loading
 * and updating an existing note, deletion through the confirm dialog, and a failed reopen of the
 * deleted note. autosave advances the main looper by five seconds. open starts the note nav with a
 * doc_id and waits for its document. write types text and triggers the toolbar save.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.models.NoteDocument;
import com.prirero.android.utils.RenderValues;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class NoteNavFragmentTest extends AppTestCase {

    @Test
    public void createEditAndDeleteANote() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();

        openNav("nav_note");
        NoteNavFragment note = (NoteNavFragment) fragment("nav_note");
        // the note saves itself every 5 s while the user types: the empty editor saves nothing,
        // the typed text is saved, the unchanged text leaves the editor open and the keyboard up
        EditText body = (EditText) mActivity.findViewById(R.id.edit_body);
        // The keyboard is shown first, so the later check can prove the autosave left it visible.
        DeviceHelper.showKeyboard(mActivity, body);
        autosave();
        body.setText("Meet Ben");
        autosave();
        // A non-null revision is the sign that the typed text has been stored.
        waitFor("the note autosaved", () -> note.noteDocument.getRevision() != null);
        autosave();
        assertSame(note, fragment("nav_note"));
        assertTrue(shadowOf((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        // The wait puts the explicit save in a later second than the autosave, so
        // timestamp_persistent can be strictly less than timestamp_edited.
        Thread.sleep(1000); // the note's times are in whole seconds
        write("Meet Ben at booth 12");
        waitFor("the new note saved", () -> fragment("nav_note") == null);
        // The autosaved document's id is read here, so the explicit save must have updated that
        // same document.
        assertEquals("Meet Ben at booth 12", db.get(NoteDocument.class, note.noteDocument.getId()).getContent());
        // saved again as the same note: it keeps the time it was first saved at
        Map<String, Object> saved = db.getDatabase().getDocument(note.noteDocument.getId()).getProperties();
        assertTrue(((Number) saved.get("timestamp_persistent")).longValue() < ((Number) saved.get("timestamp_edited")).longValue());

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
        // Reading the deleted id throws DatabaseOperationException rather than returning a result.
        assertThrows(DatabaseOperationException.class, () -> db.get(NoteDocument.class, "note_s_keynote"));

        // the deleted note opened again: the editor says it could not be loaded
        NavEventsUtils.runAction("prirero://nav?{\"id\":\"nav_note\",\"doc_id\":\"note_s_keynote\"}", new RenderValues());
        waitFor("the load failure", () -> "The operation failed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void autosave() throws Exception {
        // idleFor moves the paused main looper's clock forward five seconds and runs each task due
        // in that span, such as the 5 s autosave. idle then settles whatever those tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idle();
    }

    private void open(String docId) throws Exception {
        NavEventsUtils.runAction("prirero://nav?{\"id\":\"nav_note\",\"doc_id\":\"" + docId + "\"}", new RenderValues());
        // Waiting on noteDocument as well as the fragment keeps the next edit from running before
        // the note has loaded.
        waitFor("the note", () -> fragment("nav_note") != null && ((NoteNavFragment) fragment("nav_note")).noteDocument != null);
    }

    private void write(String text) throws Exception {
        ((EditText) mActivity.findViewById(R.id.edit_body)).setText(text);
        mActivity.getMainToolbar().getMenu().performIdentifierAction(R.id.menu_save, 0);
    }
}
