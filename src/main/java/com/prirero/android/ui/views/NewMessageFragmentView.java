/*
 * Drives the compose-message screen: a recipient autocomplete field, a container of
 * chosen-recipient rows and a message body. Selected recipients live in mSelectedRecipients, each
 * mirrored as a removable row tagged with its Recipient. Focusing the autocomplete field clears it
 * and shows the rows; losing focus hides the rows and writes their tokens into the field as a
 * summary. setupViews wires these listeners, then pre-adds recipients and message text from the
 * nav document. The fragment reads ids, names and participants back, and calls
 * selectRecipientsOrMessageBody to decide which field gets the keyboard.
 */
package com.prirero.android.ui.views;

import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.fragments.NewMessageNavFragment;
import com.prirero.android.fragments.NewMessageNavFragment.Recipient;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.elements.PrireRoAutoCompleteView;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NewMessageFragmentView extends NavFragmentView<NewMessageNavFragment> {

    protected final NewMessageViewHolder mHolder;

    protected List<Recipient> mSelectedRecipients = new ArrayList<>();

    protected static final String TAG = NewMessageFragmentView.class.getSimpleName();

    public NewMessageFragmentView(NewMessageNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mHolder = new NewMessageViewHolder(view);
    }

    @Override
    public NewMessageViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        mHolder.toLabelView.setText(translate("to"));
        mHolder.messageBody.setHint(translate("message_body_placeholder"));

        mHolder.recipientAutoCompleteView.setThreshold(1);
        mHolder.recipientAutoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In search-on-demand mode, the entry at position 0 starts a server search instead
                // of adding a recipient. Its text stays in the field with the cursor at the end,
                // and the dropdown reopens for the new results. Any other position adds the
                // clicked Recipient.
                Recipient hint = (Recipient) parent.getItemAtPosition(position);
                if (getNavDoc().isSearchOnDemand() && position == 0) {
                    mNavFragment.performSearch(hint.toString());

                    mHolder.recipientAutoCompleteView.setText(hint.toString());
                    mHolder.recipientAutoCompleteView.setSelection(hint.toString().length());
                    mHolder.recipientAutoCompleteView.showDropDown();
                } else {
                    addRecipient(hint);
                }
            }
        });


        // Expanding clears the field, removing the token summary that collapsing wrote, so typing
        // starts fresh.
        mHolder.recipientAutoCompleteView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    expandRecipients();
                } else {
                    collapseRecipients();
                }
            }
        });

        // pre-select recipients
        List<Map<String, Object>> allRecipients = getNavDoc().getRecipients();
        // A null recipient list is skipped. Each preset entry goes through addRecipient, so the
        // sender filter applies to it too.
        if (allRecipients != null) {
            for (Map<String, Object> recipientData : allRecipients) {
                Recipient recipient = new Recipient(recipientData, getNavDoc().getRenderMappings());
                addRecipient(recipient);
            }
        }

        //Support for pre-filled message field
        String message = getNavDoc().getMessage();
        // The body is left untouched when the nav document has no message.
        if( message!=null ) {
            mHolder.messageBody.setText(message);
        }
    }

    public void expandRecipients() {
        mHolder.recipientAutoCompleteView.setText("");
        mHolder.recipientContainer.setVisibility(View.VISIBLE);
    }

    public void collapseRecipients() {
        // Builds a summary in add order, each token followed by "; ". Tokens Ann and Bob give
        // "Ann; Bob; ", the reverse of the top-down row order.
        StringBuilder recipientTokens = new StringBuilder();
        for (Recipient recipient : mSelectedRecipients) {
            recipientTokens.append(recipient.getToken()).append("; ");
        }
        mHolder.recipientAutoCompleteView.setText(recipientTokens);
        mHolder.recipientContainer.setVisibility(View.GONE);
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        // Runs the superclass theming, then logs at error level every time, because this view
        // applies no directives of its own.
        PrireRoLog.e(TAG, "Trying to use theming, but expected no theming for : " + this.getClass().getSimpleName());
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();
        // Unlike the meeting form, the input stays visible and is only disabled while loading.
        mHolder.recipientAutoCompleteView.setEnabled(false);
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();
        mHolder.recipientAutoCompleteView.setEnabled(true);
    }

    public void selectRecipientsOrMessageBody() {
        // && binds tighter than ||, so the recipient field gets the keyboard if the field holds
        // any text, or if nothing is selected, the adapter has entries and the body is empty.
        // Otherwise the body gets it. After collapseRecipients the field holds the token summary,
        // which counts as text here.
        if (!hasSelectedRecipients() && hasPotentialRecipients() && getMessageBody().isEmpty()
                || !getNonCompletedRecipientText().isEmpty())
            selectRecipientAutoCompleteView();
        else
            selectMessageBody();
    }

    @NonNull
    private String getNonCompletedRecipientText() {
        return mHolder.recipientAutoCompleteView.getText().toString();
    }

    protected boolean hasPotentialRecipients() {
        // Requires setRecipientAdapter to have been called first; with no adapter, getAdapter()
        // returns null.
        return !mHolder.recipientAutoCompleteView.getAdapter().isEmpty();
    }

    public void clearMessageBody() {
        mHolder.messageBody.setText("");
    }

    public void clearSelectedRecipients() {
        // The list, the field text and all rows are cleared together, so no row is left without a
        // list entry.
        mSelectedRecipients.clear();
        mHolder.recipientAutoCompleteView.setText("");
        mHolder.recipientContainer.removeAllViews();
    }

    public String getMessageBody() {
        return getViewHolder().messageBody.getText().toString();
    }

    public boolean hasBody() {
        // Trims first, so a whitespace-only body counts as empty here. getMessageBody().isEmpty()
        // in selectRecipientsOrMessageBody does not trim.
        return !mHolder.messageBody.getText().toString().trim().isEmpty();
    }

    public boolean hasSelectedRecipients() {
        return !mSelectedRecipients.isEmpty();
    }

    /**
     * Ids are returned in add order, one per selected recipient, including duplicates.
     */
    public List<String> getSelectedRecipientIds() {
        List<String> ids = new ArrayList<>();
        for (Recipient recipient : mSelectedRecipients) {
            ids.add(recipient.getId());
        }
        return ids;
    }

    public List<String> getSelectedRecipientNames() {
        List<String> names = new ArrayList<>();
        for (Recipient recipient : mSelectedRecipients) {
            names.add(recipient.getName());
        }
        return names;
    }

    public Map<String, String> getSelectedParticipants() {
        // LinkedHashMap keeps insertion order, so the sender stays first. A repeated recipient id
        // keeps its first position and takes the last name put for it.
        Map<String, String> participants = new LinkedHashMap<>();
        // the sender goes first in the list
        participants.put(mApp.getActiveEvent().getPersonId(), getSenderName());
        for (Recipient recipient : mSelectedRecipients) {
            participants.put(recipient.getId(), recipient.getName());
        }
        return participants;
    }

    public String getSenderName() {
        Recipient sender = new Recipient(mApp.getActiveEvent().getActivatedPerson(), getNavDoc().getRenderMappings());
        // Prefers the person's sender name and falls back to the plain name when it is null or
        // empty.
        return !Strings.isNullOrEmpty(sender.getSenderName()) ? sender.getSenderName() : sender.getName();
    }

    public void selectRecipientAutoCompleteView() {
        DeviceHelper.showKeyboard(getFragment().getActivity(), mHolder.recipientAutoCompleteView);
    }

    public void setRecipientAdapter(ArrayAdapter<Recipient> recipientAdapter) {
        mHolder.recipientAutoCompleteView.setAdapter(recipientAdapter);
    }

    public void selectMessageBody() {
        DeviceHelper.showKeyboard(getFragment().getActivity(), mHolder.messageBody);
    }

    protected void addRecipient(Recipient recipient) {
        // sender cannot be a recipient
        if (recipient.getId().equals(mApp.getActiveEvent().getPersonId())) {
            return;
        }

        final ViewGroup newRecipientRowView = (ViewGroup) LayoutInflater.from(getFragment().getActivity())
                .inflate(R.layout.removable_message_recipient, mHolder.recipientContainer, false);

        ((TextView) newRecipientRowView.findViewById(R.id.recipient_name)).setText(recipient.getToken());
        newRecipientRowView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedRecipients.remove(newRecipientRowView.getTag());
                mHolder.recipientContainer.removeView(newRecipientRowView);
            }
        });

        mSelectedRecipients.add(recipient);
        newRecipientRowView.setTag(recipient);
        // The row is tagged before insertion so the delete listener can find its Recipient. Index
        // 0 puts the newest recipient on top.
        mHolder.recipientContainer.addView(newRecipientRowView, 0);
        // Clears the typed query once the pick has been turned into a row.
        mHolder.recipientAutoCompleteView.setText("");
    }

    /**
     * Widgets are protected and only the autocomplete field has a public getter.
     */
    public class NewMessageViewHolder extends NavFragmentView.NavFragmentViewHolder {
        protected final EditText messageBody;

        protected final PrireRoAutoCompleteView recipientAutoCompleteView;

        protected final View loadingSpinner;

        protected final TextView toLabelView;

        protected final LinearLayout recipientContainer;

        public PrireRoAutoCompleteView getRecipientAutoCompleteView() {
            return recipientAutoCompleteView;
        }

        public NewMessageViewHolder(View view) {
            super(view);
            messageBody = (EditText) getView().findViewById(R.id.message_body);
            recipientAutoCompleteView = (PrireRoAutoCompleteView) getView().findViewById(R.id.recipients_autocomplete);
            loadingSpinner = view.findViewById(R.id.loading_progressBar);
            toLabelView = (TextView) getView().findViewById(R.id.label_to);
            recipientContainer = (LinearLayout) getView().findViewById(R.id.recipients_container);

            // Build dividers between and after the rows
            GradientDrawable divider = (GradientDrawable) (new GradientDrawable()).mutate();
            // The divider is 1dp in both dimensions, converted to pixels and truncated.
            divider.setSize((int) DeviceHelper.toDensity(1), (int) DeviceHelper.toDensity(1));
            getThemeHelper().setColor(divider, "#eee");
            recipientContainer.setDividerDrawable(divider);
            recipientContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
        }
    }
}
