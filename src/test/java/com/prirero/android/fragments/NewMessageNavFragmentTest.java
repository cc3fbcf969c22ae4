/*
 * Sends a message to a recipient picked from the autocomplete and checks the stored document. The
 * field is used once it is enabled. The single suggestion for the typed name is chosen by calling
 * the item-click listener over a new ListView that shares its adapter. The toolbar's send action
 * clears the body when it is done. The device database is then scanned for the document with the
 * sent body.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class NewMessageNavFragmentTest extends AppTestCase {

    @Test
    public void pickedRecipientGetsTheSentMessage() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        View screen = openNav("nav_newmessage").getView();
        AutoCompleteTextView to = (AutoCompleteTextView) screen.findViewById(R.id.recipients_autocomplete);
        waitFor("the people", to::isEnabled);
        to.setText("Ben");
        waitFor("Ben suggested", () -> to.getAdapter().getCount() == 1);
        ListView dropDown = new ListView(mActivity);
        dropDown.setAdapter(to.getAdapter());
        to.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        EditText body = (EditText) screen.findViewById(R.id.message_body);
        body.setText("Lunch at noon?");
        mActivity.getMainToolbar().getMenu().performIdentifierAction(R.id.menu_send, 0);
        waitFor("the message sent", () -> body.getText().length() == 0);

        Query all = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().getDatabase().createAllDocumentsQuery();
        for (QueryRow row : all.run()) {
            Map<String, Object> doc = row.getDocument().getProperties();
            if ("Lunch at noon?".equals(doc.get("body"))) {
                // List equality compares element by element, so the picked recipient must come
                // first and p_anna second.
                assertEquals(Arrays.asList("p_ben", "p_anna"), doc.get("fp_tenants"));
                return;
            }
        }
        throw new AssertionError("no message in the DB");
    }
}
