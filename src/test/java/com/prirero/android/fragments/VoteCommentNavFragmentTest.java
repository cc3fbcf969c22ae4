/*
 * Taps a vote and sends a comment, then reads the node's database over HTTP to check that both
 * arrived. The vote screen is polled until a view with the text Good exists. nodeDocs fetches
 * every document, with its body, from dbnode-ev-expo17 using the event's auth key.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

public class VoteCommentNavFragmentTest extends AppTestCase {

    @Test
    public void votesAndCommentsReachTheNode() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        View vote = openNav("q_keynote").getView();
        ArrayList<View> found = new ArrayList<>();
        waitFor("the vote buttons", () -> { vote.findViewsWithText(found, "Good", View.FIND_VIEWS_WITH_TEXT); return !found.isEmpty(); });
        found.get(0).performClick();
        // A substring match on the raw JSON, so question_id must come right before value, and the
        // Good button must record 2.
        waitFor("the ballot on the node", () -> nodeDocs().contains("\"question_id\":\"q_keynote\",\"value\":2"));

        View comment = openNav("nav_votecomment").getView();
        ((EditText) comment.findViewById(R.id.edit_question)).setText("Will the slides be shared?");
        comment.findViewById(R.id.button_send_question).performClick();
        waitFor("the question sent", () -> ((EditText) comment.findViewById(R.id.edit_question)).getText().length() == 0);
        assertTrue(nodeDocs().contains("\"comment\":\"Will the slides be shared?\""));
    }

    private String nodeDocs() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(mNode.getUrl() + "/dbnode-ev-expo17/_all_docs?include_docs=true").openConnection();
        conn.setRequestProperty("X-Auth-Key", PrireRoApplication.getInstance().getActiveEvent().getAuthKey());
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // response body.
        return new Scanner(conn.getInputStream()).useDelimiter("\\A").next();
    }
}
