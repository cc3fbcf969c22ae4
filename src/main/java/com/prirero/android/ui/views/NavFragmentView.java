/*
 * Base for the views of NavFragments. It registers itself with its fragment and provides
 * loading-indicator handling, fade animations, toolbar setup and theming. A progress bar in the
 * layout is used when present; otherwise the activity-wide loading view stands in. Subclasses
 * supply the holder through getViewHolder. NavFragmentViewHolder looks up the shared ids, and
 * HintingFragmentViewHolder adds long-press hints to buttons.
 */
package com.prirero.android.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.annotation.CallSuper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.ToolbarHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

/** Abstract View Object used by NavFragments */
public abstract class NavFragmentView<F extends NavFragment> extends CoreFragmentView {

    protected final F mNavFragment;
    protected final int shortAnimationDuration;

    protected NavFragmentView(F frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mNavFragment = frg;
        // Registers this view with the fragment so the fragment can reach it.
        mNavFragment.setNavView(this);

        // The platform's short animation time in milliseconds, used by both fade helpers.
        shortAnimationDuration = getFragment().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    protected F getNavFragment() {
        return mNavFragment;
    }

    protected void themeViews() {
        super.themeViews();
        // Skips the wheel when there is no holder yet or the layout has no loading_progressBar.
        if (getViewHolder() != null && getViewHolder().loadingProgressBar != null){
            ThemeHelper themeHelper = ThemeHelper.getInstance();
            JsonNode defaultDirectives = themeHelper.getEventTheme().getDefault();
            PrireRoLog.e("Rilo", "theming nav bar in nav frag");
            // The wheel is styled from the event theme's default directives under the
            // "navigation_bar" key.
            Themer.themeEndlessProgressWheel("navigation_bar", getViewHolder().loadingProgressBar, defaultDirectives);
        }
    }

    @Override
    @CallSuper
    public void showProgressBar() {
        // Shows the view's own bar if the layout has one. Otherwise it uses the activity's default
        // loading view, but only while the fragment is attached.
        if(getViewHolder().loadingProgressBar != null) {
            getViewHolder().loadingProgressBar.setVisibility(View.VISIBLE);
        } else if(getFragment() != null && getFragment().isAdded()) {
            getFragment().getPrireRoActivity().showDefaultLoadingView();
        }
    }

    @Override
    @CallSuper
    public void hideProgressBar() {
        if(getViewHolder().loadingProgressBar != null) {
            getViewHolder().loadingProgressBar.setVisibility(View.GONE);
        }
        // Runs even when the own bar exists, so an activity loading view shown by any caller is
        // also dismissed.
        if(getFragment() != null && getFragment().isAdded()) {
            getFragment().getPrireRoActivity().hideDefaultLoadingView();
        }
    }

    protected void showViewWithAnimation(final View viewToShow) {
        if (viewToShow != null) {
            // The animator keeps the listener set by hideViewWithAnimation. Without clearing it,
            // the end of this fade-in would set the view GONE again.
            viewToShow.animate().setListener(null);
            // Starts from fully transparent so the fade always runs from 0 to 1, whatever the
            // alpha was before.
            viewToShow.setAlpha(0f);
            viewToShow.setVisibility(View.VISIBLE);
            viewToShow.animate()
                    .alpha(1f)
                    .setDuration(shortAnimationDuration);
        }
    }

    protected void hideViewWithAnimation(final View viewToHideAndAnimate) {
        // Fades to transparent, then sets the view GONE at the end so it stops taking layout space
        // and touches.
        viewToHideAndAnimate.animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewToHideAndAnimate.setVisibility(View.GONE);
                    }
                });
    }

    protected void setupToolBar() {
        // Builds the toolbar only when the nav document defines one, the layout has a toolbar, and
        // the button container is still empty. The emptiness check keeps repeated calls from
        // adding the buttons twice.
        if(getNavDoc().getToolbar() != null && getViewHolder().toolbar != null && getViewHolder().buttonContainer.getChildCount() == 0){
            ToolbarHelper.setupToolbar(getNavDoc(), new RenderValues(), getViewHolder().buttonContainer, getFragment());
            getViewHolder().toolbar.setVisibility(View.VISIBLE);
        }
    }

    protected void themeToolBar() {
        // Layouts without a toolbar are skipped.
        if(getViewHolder().toolbar != null) {
            Themer.themeBackgroundView("tool_bar", getViewHolder().toolbar, getNavThemeDirectives());
        }
    }

    public abstract NavFragmentViewHolder getViewHolder();

    static class NavFragmentViewHolder extends FragmentViewHolder {

        /**
         * Field initializers run after super(view) returns, so getView() is already set here. The
         * value is null when the layout has no loading_progressBar.
         */
        public ProgressBar loadingProgressBar = (ProgressBar)getView().findViewById(R.id.loading_progressBar);
        protected final ViewGroup buttonContainer;
        protected final ViewGroup toolbar;

        protected NavFragmentViewHolder(View view) {
            super(view);
            buttonContainer = (ViewGroup) view.findViewById(R.id.button_container);
            toolbar = (ViewGroup) view.findViewById(R.id.toolbar);
        }
    }

    /**
     * Adds a {@link android.view.View.OnLongClickListener} to action bar buttons,
     * which shows their content description in a {@link android.widget.Toast}.
     */
    public abstract class HintingFragmentViewHolder extends NavFragmentViewHolder {

        /**
         * Shows the view's content description in a short toast placed from the top-left. The x
         * offset is the view's screen x minus its width, and the y offset is its height. Example:
         * a 48 by 48 button at screen x 300 puts the toast at (252, 48).
         */
        protected final View.OnLongClickListener hinter = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int[] viewPosision = new int[2];
                v.getLocationOnScreen(viewPosision);

                Toast toast = Toast.makeText(getFragment().getActivity(), v.getContentDescription(), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.LEFT, (viewPosision[0] - v.getWidth()), v.getHeight());
                toast.show();

                return true;
            }
        };

        protected HintingFragmentViewHolder(View view) {
            super(view);
        }

        /**
         * Every button given to this method shares the single hinter instance.
         */
        protected void addActionBarButtonHit(View view) {
            view.setOnLongClickListener(hinter);
        }
    }

}
