package com.prirero.android.ui.views;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.fragments.CommentFragment;
import com.prirero.android.fragments.VoteCommentNavFragment;
import com.prirero.android.fragments.VoteFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.NavDocument;

public class VoteCommentFragmentView extends NavFragmentView<VoteCommentNavFragment> {

    /**
     * Log tag
     */
    protected static final String TAG = VoteCommentFragmentView.class.getSimpleName();

    /**
     * View Holder class
     */
    public VoteCommentViewHolder mHolder;

    /**
     * Create view using given view and document
     *
     * @param navDoc navigation document
     * @param root   root view
     */
    public VoteCommentFragmentView(VoteCommentNavFragment frg, NavDocument navDoc, View root) {
        super(frg, navDoc, root);

        mHolder = new VoteCommentViewHolder(getView());
        themeViews();
    }

    @Override
    public VoteCommentViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        // Left empty voluntarily to comply with Parent
    }

    @Override
    protected void themeViews() {
        super.themeViews();
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        themeViews();
    }

    /**
     * Inject vote fragment view, replacing any previous one
     *
     * @param vote vote fragment view
     */
    public void replaceVoteFragment(VoteFragment vote) {
        // On JellyBean MR1 and later, child fragments are nested in the host fragment's own
        // manager; below that, the general manager is used.
        FragmentManager manager = DeviceHelper.isJellyBeanMR1()
                ? getFragment().getChildFragmentManager() : getFragmentManager();

        // commitAllowingStateLoss lets this run after state is saved, at the cost of losing the
        // change if the activity is restored.
        manager.beginTransaction()
                .replace(R.id.vote, vote)
                .commitAllowingStateLoss();
    }

    /**
     * Inject comment fragment view, iff it wasn't previously loaded
     *
     * @param comment comment fragment view
     */
    public void addCommentFragmentIfNecessary(CommentFragment comment) {
        FragmentManager manager = DeviceHelper.isJellyBeanMR1()
                ? getFragment().getChildFragmentManager() : getFragmentManager();

        // The class simple name is the tag, so this find only matches fragments added by the
        // method below; a second call adds nothing.
        Fragment found = manager.findFragmentByTag(CommentFragment.class.getSimpleName());
        if (found == null) {
            manager.beginTransaction()
                    .add(R.id.comment, comment, CommentFragment.class.getSimpleName())
                    .commitAllowingStateLoss();
        }
	}

    /**
     * Reads the container's visibility, not whether a vote fragment has been attached.
     */
    public boolean isVoteShown() {
        return mHolder.voting.getVisibility() == View.VISIBLE;
    }

    public boolean isCommentShown() {
        return mHolder.commenting.getVisibility() == View.VISIBLE;
    }

    public void showCommentPane() {
        mHolder.commenting.setVisibility(View.VISIBLE);

        // Both panes stay visible only on dual-pane devices when the document is fullscreen;
        // otherwise the voting pane is hidden.
        if (!mApp.isDualPanes()
                || !getNavDoc().isFullscreen()) {
            mHolder.voting.setVisibility(View.GONE);
        }
    }

    public void showVotingPane() {
        mHolder.voting.setVisibility(View.VISIBLE);

        // Same rule as showCommentPane, with the roles swapped: the comment pane is hidden unless
        // dual-pane and fullscreen.
        if (!mApp.isDualPanes()
                || !getNavDoc().isFullscreen()) {
            mHolder.commenting.setVisibility(View.GONE);
        }
    }

    /**
     * VoteCommentFragmentView's holder which contains all view involved
     * with their references
     */
    protected class VoteCommentViewHolder extends NavFragmentViewHolder {

        /**
         * Voting view
         */
        protected final ViewGroup voting;

        /**
         * Commenting view
         */
        protected final ViewGroup commenting;

        /**
         * Builds a new view Holder from given view
         *
         * @param view view to setup with
         */
        public VoteCommentViewHolder(View view) {
            super(view);

            voting = (ViewGroup) view.findViewById(R.id.vote);
            commenting = (ViewGroup) view.findViewById(R.id.comment);
        }

    }

}
