/*
 * Shows a vote doc's buttons and posts the chosen value to the active event's voting URL.
 * setParentNavDoc must be called before the view is created, because both the view setup and each
 * ballot read the parent. A tap goes through the button callback to castVote. castVote shows a
 * loading dialog, builds and posts the ballot off the UI thread, then swaps the dialog text for a
 * sent or failed message.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.ui.views.VoteFragmentView;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Vote pane of a vote/comment screen: one button per value of the doc's "vote" section; a tap
 * posts the value as a ballot to the node. Texts and theme come from the parent doc.
 */
public class VoteFragment extends NavFragment<VoteFragmentView> {

    public interface VoteButtonClickCallBack {
        void handleVoteButtonClick(Integer value);
    }

    protected VoteFragmentView mView;
    /**
     * Screen doc holding this pane; its doc id is sent in every ballot as the session id.
     */
    protected NavDocument mParentNavDoc;

    public void setParentNavDoc(NavDocument parentNavDoc) {
        mParentNavDoc = parentNavDoc;
    }

    /**
     * Nested in the vote/comment screen: not retained, and without menu so it leaves the panels
     * alone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, false, false);
        setOwnToolbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new VoteFragmentView(this, getNavDoc(), inflateFragmentView(inflater, container, R.layout.fragment_vote));
        // The parent is handed over before themeViews and setupViews, which read it.
        mView.setParentNavDoc(mParentNavDoc);
        mView.themeViews();
        mView.setupViews();
        mView.setButtonCallBack(new VoteButtonClickCallBack() {
            @Override
            public void handleVoteButtonClick(Integer value) {
                castVote(value);
            }
        });
        return mView.getView();
    }

    protected void castVote(final int value) {
        mView.showLoadingDialog("vote_sending");
        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                PrireRoEvent event = mApp.getActiveEvent();
                // LinkedHashMap keeps the ballot fields in the order they are put.
                Map<String, Object> ballot = new LinkedHashMap<>();
                // The owner is the activated person's "_id"; question_id is this vote doc's own
                // id.
                ballot.put("fp_owner", event.getActivatedPerson().get("_id"));
                ballot.put("interactivesessionid", mParentNavDoc.getDocId());
                ballot.put("question_id", getNavDoc().getId());
                ballot.put("value", value);
                // Whole seconds, cast to int; e.g. 12,345,678 ms gives 12345.
                ballot.put("timestamp_created", (int) (System.currentTimeMillis() / 1000));
                Response response = new RemoteUrlLoader(PrireRoApi.getVotingUrl(event)).post(ballot);
                // A non-2xx status becomes an IOException, so it reaches onError and shows the
                // failure text instead of the sent text.
                if (!response.isSuccessful()) throw new IOException("Vote failed with status " + response.code());
            }

            @Override
            protected void onSuccess() {
                mView.updateTextAndHideLoadingDialog("vote_sent");
            }

            @Override
            protected void onError(Throwable t) {
                super.onError(t);
                mView.updateTextAndHideLoadingDialog("vote_failed");
            }
        }.execute();
    }

    @Override
    public void onDestroyView() {
        // Dismisses the dialog if the view is torn down while a vote is still being sent.
        mView.hideLoadingDialog();
        super.onDestroyView();
    }

    @Override
    protected void onReloadTriggered() {
    }

    @Override
    public void setNavMenu() {
    }
}
