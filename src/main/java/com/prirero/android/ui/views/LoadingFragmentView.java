/*
 * Shows download progress for a LoadingFragment: a title, a progress indicator, a "downloaded X of
 * Y MB" line and a cancel button. The constructor sets up one-decimal number formatting, builds
 * the holder and applies the theme. setupViews reads from the fragment whether progress is
 * indeterminate and shows either the spinning wheel or the definite circle bar. The cancel button
 * asks for cancellation, removes the fragment and reopens the sliding panes. setProgress and
 * setTextProgress update the circle bar and the size line.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.LoadingFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.NavDocument;

import java.text.NumberFormat;

public class LoadingFragmentView extends NavFragmentView<LoadingFragment> {

    final LoadingFragmentHolder mHolder;
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    TrHelper trHelper = TrHelper.getInstance();
    /**
     * Translated labels are looked up once, when the view is built, and reused in every progress
     * line.
     */
    private String mLoadedText = trHelper.find("downloading_nav.downloaded");
    private String mOfText = trHelper.find("downloading_nav.of");
    /**
     * Uses the default locale, so the decimal separator follows the device setting, such as 2.5 or
     * 2,5.
     */
    private final NumberFormat mFormatter = NumberFormat.getInstance();

    public class LoadingFragmentHolder extends NavFragmentViewHolder {

        protected final ProgressBar definiteBar;
        private final TextView loadingTittle;
        private final TextView progressText;
		private final Button cancelButton;

		public LoadingFragmentHolder(ViewGroup view) {
			super(view);

            definiteBar = (ProgressBar) view.findViewById(R.id.definite_circle_bar);
            // Starts the definite bar empty before any progress arrives.
            definiteBar.setProgress(0);

            loadingTittle = (TextView) view.findViewById(R.id.loading_title);
            progressText = (TextView) view.findViewById(R.id.progress_text);

            cancelButton = (Button) view.findViewById(R.id.cancel_button);

		}
	}

    public LoadingFragmentView(LoadingFragment loadingFragment, NavDocument navDoc, ViewGroup viewContainer) {
        super(loadingFragment, navDoc, viewContainer);
        // Minimum and maximum fraction digits of 1 force exactly one decimal, so 2 prints as 2.0
        // and 2.46 as 2.5.
        mFormatter.setMaximumFractionDigits(1);
        mFormatter.setMinimumFractionDigits(1);
        mHolder = new LoadingFragmentHolder(viewContainer);
		// Called only after mHolder is assigned, because themeViews reads the holder's widgets.
		themeViews();
    }

	@Override
	public LoadingFragmentHolder getViewHolder(){
		return mHolder;
	}

    @Override
    public void setupViews() {
        setIndeterminate(getNavFragment().isIndeterminate());
        mHolder.loadingTittle.setText(getNavFragment().getLoadingTitle());
        mHolder.cancelButton.setText(TrHelper.getInstance().find("general.cancel"));
        mHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancellation is requested before the fragment removes itself, then the sliding
                // panes are reopened.
                getNavFragment().requestDownloadingCancellation();
                getNavFragment().removeSelf();
                getNavFragment().getPrireRoActivity().openSlidingPanes();
            }
        });
    }

    @Override
    protected void themeViews() {
        JsonNode navTheme = getNavThemeDirectives();

        Themer.themeBackgroundView("content_view", mHolder.getView(), navTheme);
        Themer.themeTextView("title", mHolder.loadingTittle, navTheme);
        Themer.themeTextView("subtitle", mHolder.progressText, navTheme);
        Themer.themeButton("button", mHolder.cancelButton, navTheme);

        // The endless wheel is themed, from the event theme's default directives, only in
        // indeterminate mode.
        if(getNavFragment().isIndeterminate()) {
            JsonNode defaultThemeDirectives = ThemeHelper.getInstance().getEventTheme().getDefault();
            Themer.themeEndlessProgressWheel("navigation_bar", mHolder.loadingProgressBar, defaultThemeDirectives);
        }
    }

    /**
     * Sets the type of action: indeterminate, or definite.
     *
     * @param show flag for indeterminate action
     */
    private void setIndeterminate(boolean show) {
        if (show){
            showProgressBar();
            hideDefiniteBar();
        } else {
            showDefiniteBar();
            hideProgressBar();
        }
    }

    protected void showDefiniteBar() {
        mHolder.definiteBar.setVisibility(View.VISIBLE);
    }

    protected void hideDefiniteBar() {
        mHolder.definiteBar.setVisibility(View.GONE);
    }

    /**
     * Updates the progress bar.
     *
     */
    public void setProgress(final int progressPercent) {
        // ProgressBar clamps values outside its range, so out-of-range percentages show as empty
        // or full.
        mHolder.definiteBar.setProgress(progressPercent);
    }

    public void setTextProgress(final int byteCount, final int contentLength) {
        // Bytes are divided by 1024 twice to get MB. For example, 5242880 of 10485760 bytes gives
        // 5.0 and 10.0, shown as the downloaded label, 5.0, the of label, 10.0 MB.
        final float current = (float) byteCount / 1024 / 1024;
        final float max = (float) contentLength / 1024 / 1024;
        String progressText = mLoadedText + " " + mFormatter.format(current) + " " + mOfText + " " + mFormatter.format(max) + " MB";
        mHolder.progressText.setText(progressText);
    }
}
