/*
 * Checks the tweet nav. The field starts with the status built from the document's text and two
 * links, the counter shows 140 minus the text length, and the field stays hidden until the
 * authorize button is tapped. Sending opens a chooser that wraps an ACTION_SEND intent with the
 * full text. More than 140 characters drive the counter below zero and disable send.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.prirero.android.AppTestCase;
import com.prirero.android.R;

import org.junit.Test;

public class TweetNavFragmentTest extends AppTestCase {

    @Test
    public void startsWithTheDocsTextAndLinksCountsAndSharesIt() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        View screen = openNav("nav_tweet").getView();
        EditText field = (EditText) screen.findViewById(R.id.twitter_edit_text);
        TextView left = (TextView) screen.findViewById(R.id.twitter_char_limit);
        View send = screen.findViewById(R.id.twitter_send_button);
        String status = "At the Expo 2017 keynote http://expo17.example/keynote http://expo17.example/slides ";
        assertEquals(status, field.getText().toString());
        // Every character counts, links included at their full length, so the counter shows 140
        // minus the length of status.
        assertEquals(String.valueOf(140 - status.length()), left.getText().toString());
        assertFalse(field.isShown());

        screen.findViewById(R.id.twitter_authorize_button).performClick();
        assertTrue(field.isShown() && send.isEnabled());
        field.append("#expo17");
        // Appending #expo17 takes seven more characters off the count.
        assertEquals(String.valueOf(140 - status.length() - 7), left.getText().toString());
        send.performClick();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(status + "#expo17", share.getStringExtra(Intent.EXTRA_TEXT));

        // over the limit the count goes below zero and the status can't be sent
        field.setText(Strings.repeat("x", 141));
        // 141 characters give 140 - 141 = -1.
        assertEquals("-1", left.getText().toString());
        assertFalse(send.isEnabled());
    }
}
