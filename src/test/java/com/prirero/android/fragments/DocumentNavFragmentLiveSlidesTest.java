/*
 * Checks that live slides follow the node's live page. When the live page is 3, a voting screen
 * opens over the slides with its question. Moving the page to 4 switches that screen from the vote
 * to the comment pane. ShadowPdfProcessor stands in for PDF rendering.
 */
package com.prirero.android.fragments;

import android.view.View;

import com.prirero.android.AppTestCase;
import com.prirero.android.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = ShadowPdfProcessor.class)
public class DocumentNavFragmentLiveSlidesTest extends AppTestCase {

    @Test
    public void aVoteOnTheLiveSlideOpensTheVotingScreenUntilTheSlidesGoOn() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        openNav("nav_slides");
        idle();
        // Changed once the slides screen is open and idle, so the voting screen has to come from
        // this change while the slides are shown.
        mNode.livePage = 3;
        waitFor("the live vote", () -> fragment("nav_votecomment_live") != null && fragment("nav_votecomment_live").getView() != null
                && shows(fragment("nav_votecomment_live").getView(), "How was the keynote?"));

        View live = fragment("nav_votecomment_live").getView();
        mNode.livePage = 4;
        waitFor("the comment pane", () -> live.findViewById(R.id.comment).getVisibility() == View.VISIBLE
                && live.findViewById(R.id.vote).getVisibility() == View.GONE);
    }
}
