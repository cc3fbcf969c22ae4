/*
 * Shows one media item: a play icon that starts the fragment's player, and a title taken from the
 * nav document. The play icon also works as a status display. Its drawable marks the initial,
 * streaming, no-network or not-found state, and it is hidden while a progress bar shows. The
 * constructor builds the holder and then themes the views.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.fragments.MediaNavFragment;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavDocument;

public class MediaFragmentView extends NavFragmentView<MediaNavFragment> {

    protected final MediaViewHolder mViewHolder;

    public MediaFragmentView(MediaNavFragment frg, NavDocument navDoc, ViewGroup viewGroup) {
        super(frg, navDoc, viewGroup);
        // The holder is built after super returns, and themeViews below reads it, so this order
        // must hold.
        mViewHolder = new MediaViewHolder(viewGroup);

        themeViews();
    }

    @Override
    public MediaViewHolder getViewHolder() {
        return mViewHolder;
    }

    @Override
    public void setupViews() {

        // Sets the starting icon before the click listener is attached.
        displayInitialStateIcon();
        mViewHolder.mPlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavFragment().startPlayer();
            }
        });
        mViewHolder.mMediaTitle.setText(getNavDoc().getMediaTitle());

    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();
        // The play icon is hidden while loading and made visible again in hideProgressBar, so the
        // two never show together.
        mViewHolder.mPlayIcon.setVisibility(View.GONE);
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();
        mViewHolder.mPlayIcon.setVisibility(View.VISIBLE);
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        JsonNode navDirectives = getNavThemeDirectives();
        Themer.themeBackgroundView("view", getView(), navDirectives);
        Themer.themeTextView("title", mViewHolder.mMediaTitle, navDirectives);
    }

    @Override
    public void reThemeViews(){
        super.reThemeViews();
    }

    public void displayNoNetworkIcon() {
        mViewHolder.mPlayIcon.setImageResource(R.drawable.media_state_no_network);
    }

    public void displayInitialStateIcon() {
        // A media URL that NetworkHelper treats as a node address gets the streaming icon; any
        // other URL gets the initial icon.
        if (NetworkHelper.isNodeAddress(getNavDoc().getMediaUrl())) {
            mViewHolder.mPlayIcon.setImageResource(R.drawable.media_state_streaming);
        } else {
            mViewHolder.mPlayIcon.setImageResource(R.drawable.media_state_initial);
        }
    }

    public void displayFileNotReachableIcon() {
        mViewHolder.mPlayIcon.setImageResource(R.drawable.media_state_not_found);
    }

    /**
     * getView casts mView back to ViewGroup; the constructor only accepts a ViewGroup, so the cast
     * holds.
     */
    class MediaViewHolder extends NavFragmentView.NavFragmentViewHolder {

        @Override
        public ViewGroup getView(){
            return (ViewGroup) mView;
        }

        private ImageView mPlayIcon;
        private final TextView mMediaTitle;

        public MediaViewHolder(ViewGroup view) {
            super(view);
            mPlayIcon = (ImageView) view.findViewById(R.id.icon_play);
            mMediaTitle = (TextView) view.findViewById(R.id.media_title);
        }
    }

}
