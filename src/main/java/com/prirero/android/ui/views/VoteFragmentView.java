/*
 * Builds a voting screen from a nav document. setupViews reads the "values" list from the
 * document's vote info, renders each entry's "label" as a Mustache template, and adds one button
 * per entry, tagged with its integer "value". A click on any button goes through one shared
 * listener, which passes positive values to the callback given to setButtonCallBack. Translation,
 * theme directives and button theming all read mParentNavDoc, so setParentNavDoc has to be called
 * before they run. A single ProgressDialog instance is kept and reused for loading messages.
 */
package com.prirero.android.ui.views;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.VoteFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.NavDocument;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VoteFragmentView extends NavFragmentView<VoteFragment> {

    protected List<Map<String, Object>> mValues;
    protected ProgressDialog loadingDialog;

    protected VoteFragment.VoteButtonClickCallBack mButtonClickCallBack;

    protected NavDocument mParentNavDoc;

    protected VoteViewHolder mHolder;
    /**
     * One listener instance serves every vote button; it tells them apart only by the Integer tag
     * each button carries.
     */
    protected VoteCastListener mVoteListener = new VoteCastListener();

    public VoteFragmentView(VoteFragment fragment, NavDocument navDoc, View containerView) {
        super(fragment, navDoc, containerView);
        mHolder = new VoteViewHolder(containerView);
    }

    @Override
    public String translate(String prireroString) {
        try {
            prireroString = getTrHelper().findNative(prireroString, mParentNavDoc.getNavType().getNavString(), mParentNavDoc.getI18n());
        } catch (Exception e) {
            // On any error the key itself is returned
        }
        return prireroString;
    }

    /**
     * Does nothing while the fragment has no activity. The first call creates an indeterminate
     * dialog with an empty title. Later calls reuse that instance, change its message and show it
     * again.
     */
    public void showLoadingDialog(String message) {
        if (getFragment().getActivity() != null) {
            if (loadingDialog == null) {
                loadingDialog = ProgressDialog.show(this.getFragment().getActivity(), "", translate(message), true);
            } else {
                loadingDialog.setMessage(translate(message));
                loadingDialog.show();
            }
        }
    }

    /**
     * Has no effect if no dialog was ever shown. Otherwise the new message stays visible for about
     * 1000 ms, and then a runnable posted on the container view calls hideLoadingDialog.
     */
    public synchronized void updateTextAndHideLoadingDialog(String message) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(translate(message));

            //Hide the dialog after a second
            getViewHolder().container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoadingDialog();
                }
            }, 1000);
        }
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            // dismiss() closes the dialog's window, so none is left with a destroyed activity; the
            // instance is kept so showLoadingDialog can show it again.
            loadingDialog.dismiss();
        }
    }

    @Override
    public VoteViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        if (getNavDoc() != null) {

            // Generate the buttons
            mValues = (List<Map<String, Object>>) getNavDoc().getVoteInfo().get("values");
            // The cast assumes vote info holds a list of string-keyed maps under "values"; any
            // other shape fails here with a ClassCastException.
            LayoutInflater li = LayoutInflater.from(this.getFragment().getActivity());

            // Full width on phones, fixed width on tablets
            int buttonWidth;
            if (!PrireRoApplication.getInstance().isTablet()) {
                buttonWidth = LinearLayout.LayoutParams.MATCH_PARENT;
            } else {
                buttonWidth = (int) DeviceHelper.toDensity(480f);
            }

            // All buttons share this one LayoutParams object. Its margins of 5 are raw pixels,
            // because LayoutParams margins are not density-scaled.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = 5;
            params.bottomMargin = 5;

            for (Map<String, Object> buttonValues : mValues) {
                // The button is inflated without a parent, so its width and margins come only from
                // the params set below.
                Button voteButton = (Button) li.inflate(R.layout.button_voting, null);


                // Mustache template of the button label
                String voteButtonText = (String) buttonValues.remove("label");

                Integer value = CouchTyper.toInt(buttonValues.remove("value"));

                // These will be the top level mustache values
                RenderValues values = new RenderValues();
                values.putAll(buttonValues);

                voteButtonText = MustacheHelper.execute(voteButtonText, values);

                voteButton.setText(voteButtonText);
                voteButton.setTag(value);
                voteButton.setOnClickListener(mVoteListener);
                voteButton.setLayoutParams(params);
                mHolder.voteButtonContainer.addView(voteButton);
                mHolder.buttons.add(voteButton);
            }
            // Runs after the loop so that every button in mHolder.buttons is themed, not only the
            // first.
            themeButtons();

            // Extract the question. This may be null or empty
            String title = CouchTyper.toString(getNavDoc().getVoteInfo().get("title"));

            // If it is null or empty then fall back to the translated default
            if (Strings.isNullOrEmpty(title)) {
                title = translate("voting_title");
            }

            // Set the title
            mHolder.selectAnswer.setText(title);
        }
    }

    /**
     * Gives every vote button the same "button" directives, built from a row that getRow resolves
     * for this view's nav directives.
     */
    protected void themeButtons() {
        JsonNode nav = getNavThemeDirectives();
        JsonNode buttonNode = getThemeHelper().getEventTheme().getRow(null, nav, MissingNode.getInstance());
        for (Button b : mHolder.buttons) {
            Themer.themeButton("button", b, buttonNode);
        }
    }

    @Override
    public void themeViews() {
        super.themeViews();
        JsonNode nav = getNavThemeDirectives();

        Themer.themeBackgroundView("content_view", mHolder.container, nav);
        Themer.themeTextView("title", mHolder.selectAnswer, nav);
    }

    @Override
    public void showProgressBar() {
    }

    @Override
    public void hideProgressBar() {
    }

    @Override
    public void reThemeViews() {
        // Buttons are themed apart from the holder views, so a re-theme calls themeViews and
        // themeButtons one after the other.
        super.reThemeViews();
        themeViews();
        themeButtons();
    }

    @Override
    public JsonNode getNavThemeDirectives() {
        // Directives come from the parent nav document, not from getNavDoc, so theming fails while
        // mParentNavDoc is null.
        EventTheme theme = getThemeHelper().getEventTheme();
        return theme.getNav(mParentNavDoc);
    }

    class VoteViewHolder extends NavFragmentViewHolder {
        protected final View container;
        protected final TextView selectAnswer;
        protected final ViewGroup voteButtonContainer;

        protected final List<Button> buttons = new ArrayList<Button>();

        public VoteViewHolder(View baseContainerView) {
            super(baseContainerView);

            container = baseContainerView;
            voteButtonContainer = (ViewGroup) baseContainerView.findViewById(R.id.vote_button_container);
            selectAnswer = (TextView) baseContainerView.findViewById(R.id.select_answer_text);
        }
    }

    class VoteCastListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the value set in setupViews. Null, zero and negative values are dropped.
            // Any other value needs mButtonClickCallBack to be set already.
            Integer voteValue = (Integer) v.getTag();

            if (voteValue != null && voteValue > 0) {
                mButtonClickCallBack.handleVoteButtonClick(voteValue);
            }
        }
    }

    public void setButtonCallBack(VoteFragment.VoteButtonClickCallBack callBack) {
        mButtonClickCallBack = callBack;
    }

    public void setParentNavDoc(NavDocument navDoc) {
        mParentNavDoc = navDoc;
    }
}
