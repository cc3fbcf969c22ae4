/*
 * Builds a two-pane screen from one nav doc. onCreateView always builds the view and adds a
 * comment pane when the doc has comments, then either starts polling the live feed or shows the
 * doc's own vote. The poller's callback keeps the shown question id in mQuestionId, so each
 * question is read once per switch. loadVote reads the question doc off the UI thread and hands it
 * to showVote, which replaces the vote pane and switches to it. onDestroy cancels the poller.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dto.LiveSlidesInfo;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;
import com.prirero.android.tasks.LiveSlidesVotingUpdatesTask;
import com.prirero.android.ui.views.VoteCommentFragmentView;

/**
 * votecomment_nav: a comment pane (the doc's "comments" section) and a vote pane. With live
 * slides settings the presenter's feed decides: in voting mode its question doc is shown as the
 * vote, otherwise the comments; without them the doc's own "vote" section is shown.
 */
public class VoteCommentNavFragment extends NavFragment<VoteCommentFragmentView> {

    protected VoteCommentFragmentView mView;
    protected LiveSlidesVotingUpdatesTask mUpdatesTask;
    /**
     * Id of the question now in the vote pane. It is null while comments show or after a failed
     * read, so the next voting update loads it again.
     */
    protected String mQuestionId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new VoteCommentFragmentView(this, getNavDoc(), inflateFragmentView(inflater, container, R.layout.fragment_votecomment_nav));
        if (getNavDoc().getComments() != null) {
            CommentFragment comment = new CommentFragment();
            comment.setNavDoc(getNavDoc());
            comment.setArgumentsNavDoc(getNavDoc());
            comment.setParentNavDoc(getNavDoc());
            mView.addCommentFragmentIfNecessary(comment);
            mView.showCommentPane();
        }
        // The null check makes a recreated view keep the running poller instead of starting a
        // second one.
        if (getNavDoc().isLiveSlidesEnabled()) {
            if (mUpdatesTask == null) followLiveSlides();
        } else if (getNavDoc().getVoteInfo() != null) {
            showVote(getNavDoc());
        }
        return mView.getView();
    }

    protected void followLiveSlides() {
        LiveSlidesSettings settings = getNavDoc().getLiveSlidesSettings();
        mUpdatesTask = new LiveSlidesVotingUpdatesTask(settings.getRefreshInterval()) {
            @Override
            public void onNewInfo(LiveSlidesInfo info) {
                if (info.getMode() == LiveSlidesInfo.Mode.Voting && info.getVotingInfo() != null) {
                    String questionId = info.getVotingInfo().getVoteQuestionId();
                    // An update repeating the current question does nothing; only a new id
                    // replaces the vote pane.
                    if (!questionId.equals(mQuestionId)) {
                        mQuestionId = questionId;
                        loadVote(questionId);
                    }
                } else if (mQuestionId != null) {
                    mQuestionId = null;
                    // Without a comments section the pane is not switched, so the last vote stays
                    // visible.
                    if (getNavDoc().getComments() != null) mView.showCommentPane();
                }
            }
        };
        // The feed URL goes to execute, while the refresh interval was given to the constructor.
        mUpdatesTask.execute(settings.getLiveSlidesUrl());
    }

    /**
     * Reads the question's vote doc from the event database.
     */
    protected void loadVote(final String questionId) {
        new SimpleTask() {
            NavDocument mVoteDoc;

            @Override
            protected void doInBackground() throws Exception {
                mVoteDoc = mApp.getActiveEvent().getDeviceDatabase().get(NavDocument.class, questionId);
            }

            @Override
            protected void onSuccess() {
                // If the fragment was detached while the read ran, the doc is dropped instead of
                // being put into a view that is gone.
                if (isAdded()) showVote(mVoteDoc);
            }

            @Override
            protected void onError(Throwable t) {
                super.onError(t);
                // Clearing the id makes the next voting update for the same question retry the
                // read.
                mQuestionId = null;
                ErrorUiNotifier.showDialog(1320, "votecomment_nav.fetch_vote_failed");
            }
        }.execute();
    }

    /**
     * Serves both the live question doc and the doc's own vote section. The parent is always this
     * screen's doc, and its doc id becomes the ballot's session id.
     */
    protected void showVote(NavDocument voteDoc) {
        VoteFragment vote = new VoteFragment();
        vote.setNavDoc(voteDoc);
        vote.setArgumentsNavDoc(voteDoc);
        vote.setParentNavDoc(getNavDoc());
        mView.replaceVoteFragment(vote);
        mView.showVotingPane();
    }

    @Override
    public void onDestroy() {
        // cancel(true) stops polling, so no further update reaches a destroyed fragment.
        if (mUpdatesTask != null) mUpdatesTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onReloadTriggered() {
    }

    @Override
    public void setNavMenu() {
    }
}
