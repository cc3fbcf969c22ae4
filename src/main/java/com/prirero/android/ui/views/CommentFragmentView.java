/*
 * CommentFragmentView runs a comment-entry screen: it translates and themes its labels against a
 * parent nav document, reads the typed comment and the anonymous switch, and lets the user pick a
 * replier from a dialog. Translation and theming both read mParentNavDoc, so setParentNavDoc
 * should be called before setupViews and themeViews. The replier flow needs
 * setReplierRenderingTemplate to supply Mustache templates and setupReplierPicker to wire the
 * dialog. A selection in the dialog stores that row's mappings, which getReplierPid and
 * getReplierLabel later render and clearReplier discards.
 */
package com.prirero.android.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.adapters.ModelAdapter;
import com.prirero.android.fragments.CommentFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.Map;

/**
 * A view for CommentFragment.
 */
public class CommentFragmentView extends NavFragmentView<CommentFragment> {

    /**
     * Hides CoreFragmentView.TAG so that log lines written here carry this class's simple name.
     */
    protected static final String TAG = CommentFragmentView.class.getSimpleName();

    // FRAGMENT VIEW HOLDER;
    protected CommentViewHolder mHolder;
    /**
     * getNavThemeDirectives reads this without a fallback, so it must be set before theming runs.
     */
    protected NavDocument mParentNavDoc; // Parent nav doc, used for translations and theming

    /**
     * Mappings of the replier row picked in the dialog; null means no replier is chosen, which
     * isReplierChosen reports and clearReplier restores.
     */
    private Map<String, Object> mReplierInfo;
    /**
     * Both templates stay null until setReplierRenderingTemplate copies them from the replier
     * row's render mappings.
     */
    protected String mReplierLabelTemplate;
    protected String mReplierPidTemplate;

    public CommentFragmentView(CommentFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mHolder = new CommentViewHolder(view);
    }


    /**
     * Translate against the parent view
     */
    @Override
    public String translate(String key) {
        // use the parent nav's navtype to do the translation lookup
        try {
            // Any failure, such as a parent doc that was never set, is caught, so the key comes
            // back unchanged: translate("comment_title") then returns "comment_title".
            key = getTrHelper().findNative(key, mParentNavDoc.getNavType().getNavString(), mParentNavDoc.getI18n());
        }
        catch (Exception e) {
            // Do nothing! Use the default param
        }
        return key;
    }

    public void displayToast(String msg) {
        // The message passes through the parent-nav translate first, so a translation key given
        // here is shown translated when the lookup succeeds.
        super.displayToast(translate(msg));
    }

    public void displaySnackbar(String msg, int snackbarDuration) {
        super.displaySnackbar(translate(msg), snackbarDuration);
    }

    public void displaySnackbar(String msg) {
        super.displaySnackbar(translate(msg));
    }

    @Override
    public CommentViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {

        // Show/hide the anonymous switch as required
        try {
            // Reads the setting from this view's own nav doc rather than the parent. A null
            // comments map or a non-Boolean value throws, is logged below, and leaves the switch's
            // visibility unchanged.
            Boolean anonHidden = (Boolean) getNavDoc().getComments().get("anonymous_switch_hidden");

            // Only an explicit true hides the switch; a missing key yields null and the switch is
            // shown.
            if (anonHidden != null && anonHidden)
                showAnonymousToggle(false);
            else
                showAnonymousToggle(true);
        }
        catch (Exception e) {
            PrireRoLog.w(TAG, "Failed to locate anonymous switch setting", e);
        }


        // These labels use the overridden translate, so they come from the parent nav's
        // translations.
        mHolder.askQuestion.setText(translate("comment_title"));
        mHolder.sendQuestionButton.setText(translate("send_comment_btn"));
        mHolder.anonymousText.setText(translate("send_anonymously"));
        mHolder.toLabel.setText(translate("comment_to"));
        mHolder.replierLabel.setHint(translate("replier_label_placeholder"));

        // The user can click anywhere on the TextView to toggle the SwitchCompat:
        mHolder.anonymousText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the caption flips the switch exactly as tapping the switch itself does.
                mHolder.anonymousToggle.toggle();
            }
        });
    }


    @Override
    public void themeViews() {
        // Parent theming runs first, so the directives applied below take effect after it.
        super.themeViews();

        // Resolves through the overridden getNavThemeDirectives, so these are the parent nav's
        // directives.
        JsonNode navDirectives = getNavThemeDirectives();

        Themer.themeBackgroundView("content_view", mHolder.mView, navDirectives);
        Themer.themeTextView("title", mHolder.askQuestion, navDirectives);
        Themer.themeTextView("subtitle", mHolder.anonymousText, navDirectives);
        Themer.themeTextField("textfield", mHolder.questionEdit, navDirectives);
        Themer.themeButton("button", mHolder.sendQuestionButton, navDirectives);

        // Set after themeButton, so the button always ends with a fully transparent background,
        // whatever colour the theme gave it.
        mHolder.sendQuestionButton.setBackgroundColor(Color.parseColor("#00000000"));

        // Directives for the replier selector
        JsonNode replierDirectives = getThemeHelper().getEventTheme().getNav("votecommentreplier_row");
        // The replier row is styled from its own nav entry in the event theme, not from the parent
        // nav's directives.
        Themer.themeBackgroundView("view", mHolder.replierContainer, replierDirectives);
        Themer.themeTextView("title", mHolder.toLabel, replierDirectives);
        Themer.themeTextView("subtitle", mHolder.replierLabel, replierDirectives);
    }


    @Override
    public void reThemeViews() {
        super.reThemeViews();
        // Reapplies the full theming after the super call, so that updated directives reach every
        // holder view.
        themeViews();
    }


    @Override
    public JsonNode getNavThemeDirectives() {
        EventTheme currentTheme = getThemeHelper().getEventTheme();
        // Unlike the base class, this looks up the parent doc, not this view's own nav doc.
        return currentTheme.getNav(mParentNavDoc);
    }


    /**
     * Return true if anonymous toggle is on
     */
    public boolean getAnonymousStatus() {
        return mHolder.anonymousToggle.isChecked();
    }


    /**
     * Return true if a question has been entered
     */
    public boolean hasQuestion() {
        // Trimming makes whitespace-only input count as no question.
        return !Strings.isNullOrEmpty(mHolder.questionEdit.getText().toString().trim());
    }

    public String getQuestion() {
        // Removes line breaks but keeps the surrounding spaces, so "a\nb " becomes "ab ".
        return mHolder.questionEdit.getText().toString().replace("\n", "").replace("\r", "");
    }

    /**
     * Remove question and forces the keyboard to hide.
     */
    public void clearComment() {
        mHolder.questionEdit.setText("");
        // Uses the fragment's activity, so the fragment must be attached when this is called.
        DeviceHelper.hideKeyboard(getFragment().getActivity(), mHolder.questionEdit);
    }


    //
    // Replier Selector Section
    //

    public String getReplierPid() {
        // Renders against whatever mReplierInfo holds, so check isReplierChosen first.
        return MustacheHelper.execute(mReplierPidTemplate, new RenderValues(mReplierInfo));
    }

    public String getReplierLabel() {
        return MustacheHelper.execute(mReplierLabelTemplate, new RenderValues(mReplierInfo));
    }

    public void showReplier() {
        mHolder.replierContainer.setVisibility(View.VISIBLE);
    }

    public void clearReplier() {
        // Only the selection and its label are reset; the container's visibility and click
        // listener stay as they were.
        mReplierInfo = null;
        mHolder.replierLabel.setText("");
    }

    public boolean isReplierChosen() {
        return mReplierInfo != null;
    }


    /**
     * @param show display the anonymous switch and caption
     */
    public void showAnonymousToggle(boolean show) {
        // GONE rather than INVISIBLE, so the hidden switch and caption free their layout space.
        mHolder.anonymousToggle.setVisibility(show ? View.VISIBLE : View.GONE);
        mHolder.anonymousText.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    public void setParentNavDoc(NavDocument doc) {
        mParentNavDoc = doc;
    }

    public void setSendQuestionClickListener(View.OnClickListener listener) {
        mHolder.sendQuestionButton.setOnClickListener(listener);
    }


    // Use the replier row's template to render attributes
    public void setReplierRenderingTemplate(NavDocument replierDoc) {
        // The picker renders the chosen label with this template, so call this before
        // setupReplierPicker is used.
        mReplierLabelTemplate = replierDoc.getRenderMapping("label");
        mReplierPidTemplate = replierDoc.getRenderMapping("pid");
    }


    //
    // Inner ViewHolder
    //

    public class CommentViewHolder extends NavFragmentView.NavFragmentViewHolder {

        protected final TextView anonymousText;
        protected final SwitchCompat anonymousToggle; // Switch to enable Anonymous Comments on views that support it
        protected final TextView askQuestion;
        protected final Button sendQuestionButton;
        public final EditText questionEdit;

        protected final LinearLayout replierContainer;
        protected final TextView toLabel;
        protected final TextView replierLabel;


        public CommentViewHolder(View view) {
            super(view);

            anonymousText = (TextView) view.findViewById(R.id.text_anonymous);
            anonymousToggle = (SwitchCompat) view.findViewById(R.id.toggle_anonymous);
            askQuestion = (TextView) view.findViewById(R.id.text_ask_a_question);
            questionEdit = (EditText) view.findViewById(R.id.edit_question);

            // Focus is requested at construction, so the comment field has focus when the view
            // first appears.
            questionEdit.requestFocus();

            sendQuestionButton = (Button) view.findViewById(R.id.button_send_question);

            replierContainer = (LinearLayout) getView().findViewById(R.id.replier_container);
            toLabel = (TextView) getView().findViewById(R.id.label_to);
            replierLabel = (TextView) getView().findViewById(R.id.replier);

            // Replier is hidden by default
            replierContainer.setVisibility(View.GONE);
        }


    }

    /**
     * Setup the replier picker
     *
     * @param adapter the Adapter to display
     */
    public void setupReplierPicker(final ModelAdapter adapter) {

        // No replies? Do nothing!
        if (adapter.getCount() == 0) {
            // With an empty adapter no listener is attached, so tapping the container does
            // nothing; it also stays hidden unless showReplier is called.
            return;
        }

        // Display a dialog of names when the repliers section is tapped
        mHolder.replierContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new dialog fragment is built on each tap and captures the adapter passed in.
                DialogFragment dfg = new DialogFragment() {

                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                // Each adapter item is cast to a pair whose second element holds
                                // the row's mappings; any other item type throws
                                // ClassCastException here.
                                Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> info =
                                        (Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>) adapter.getItem(position);

                                // Store the mappings of the selection in mReplierInfo
                                mReplierInfo = info.second;

                                // Update the displayed replier name
                                String replierText = MustacheHelper.execute(mReplierLabelTemplate, new RenderValues(info.second));
                                // Uses the same label template as getReplierLabel, so the shown
                                // name matches the value that is later read.
                                mHolder.replierLabel.setText(replierText);
                            }
                        };

                        // The dialog lists the adapter's rows; tapping one calls the listener with
                        // that row's position.
                        return new AlertDialog.Builder(getFragment().getActivity())
                                .setTitle(translate("choose_replier_title"))
                                .setAdapter(adapter, listener)
                                .create();
                    }
                };

                // "replierPicker" is the tag under which the fragment manager holds the dialog.
                dfg.show(getFragmentManager(), "replierPicker");
            }
        });
    }

    /**
     * Returns the same holder as getViewHolder, but typed as CommentViewHolder.
     */
    public CommentViewHolder getHolder() {
        return mHolder;
    }
}
