/*
 * Lets the user edit a pre-filled status and share it through the platform chooser. onCreateView
 * wires four handlers to the view holder. Authorize shows the compose interface and re-checks the
 * send button, and logout hides it. Send wraps the current status in an ACTION_SEND intent, and
 * each text change re-checks the send button. The compose interface starts hidden.
 */
package com.prirero.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.ui.views.TweetFragmentView;

/**
 * Tweet composer: the doc's text and links pre-fill a status of at most 140 characters. The code
 * holds no client or endpoint of the service, so "authorize" opens the composer and "send" hands
 * the status to the service's app through the platform share sheet.
 */
public class TweetNavFragment extends NavFragment<TweetFragmentView> {

    protected TweetFragmentView mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new TweetFragmentView(this, getNavDoc(), inflateFragmentView(inflater, container, R.layout.fragment_tweet_nav));
        mView.setupViews();
        final TweetFragmentView.TweetViewHolder holder = mView.getViewHolder();
        holder.authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.showTweetInterface(true);
                // The button is checked when the interface appears because pre-filled text
                // produces no change event.
                updateSendButton();
            }
        });
        holder.twitterLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.showTweetInterface(false);
            }
        });
        holder.sendTweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                // A plain-text type lets any app that accepts shared text receive the status.
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, mView.getStatusText());
                // createChooser shows the app list each time, titled with the translated
                // "twitter.send_tweet" text.
                startActivity(Intent.createChooser(send, getTrHelper().find("twitter.send_tweet")));
            }
        });
        holder.tweetEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit recomputes whether sending is allowed.
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The compose interface stays hidden until authorize is tapped.
        mView.showTweetInterface(false);
        return mView.getView();
    }

    protected void updateSendButton() {
        String status = mView.getStatusText().trim();
        // The length is measured after trimming. Only spaces, or more than TWITTER_CHARACTER_LIMIT
        // characters after trimming, disable sending; leading and trailing spaces are not counted.
        mView.enableTweetButton(!status.isEmpty() && status.length() <= TweetFragmentView.TWITTER_CHARACTER_LIMIT);
    }

    /**
     * Reload and menu setup are left empty, so this screen neither refreshes nor adds toolbar
     * items.
     */
    @Override
    protected void onReloadTriggered() {
    }

    @Override
    public void setNavMenu() {
    }
}
