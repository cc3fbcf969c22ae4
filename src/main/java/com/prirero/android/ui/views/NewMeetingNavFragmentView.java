/*
 * Drives the new-meeting form: a holder looks up each widget once, the constructor themes them
 * from the navigation theme directives, and setupViews fills labels and hints from translations.
 * Chosen participants are kept in mTenants and mirrored as removable rows in tenantsContainer.
 * Each row is tagged with its item, so its delete button removes the list entry and the row
 * together. The fragment pushes the date, duration and suggestion adapters in through the setters
 * and reads the form back through the getters.
 */
package com.prirero.android.ui.views;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.fragments.NewMeetingNavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.elements.PrireRoAutoCompleteView;

import java.util.ArrayList;
import java.util.List;

public class NewMeetingNavFragmentView extends NavFragmentView<NewMeetingNavFragment> {

    /**
     * Must be assigned before themeViews() runs in the constructor, because themeViews
     * dereferences its fields.
     */
    protected NewMeetingViewHolder mHolder;

    /**
     * Items are appended at the end of this list, but each row is inserted at index 0 of the
     * container. The list order is therefore the reverse of the on-screen order: adding A then B
     * gives [A, B] here and shows B above A.
     */
    protected List<NewMeetingNavFragment.SuggestionItem> mTenants = new ArrayList<>();

    public NewMeetingNavFragmentView(NewMeetingNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mHolder = new NewMeetingViewHolder(view);

        themeViews();
    }

    @Override
    public NewMeetingViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        //Set texts from translations
        TrHelper trHelper = TrHelper.getInstance();

        mHolder.inviteText.setText(trHelper.find("newmeeting_nav.subtitle"));
        // With a threshold of 1, suggestions appear after the first typed character rather than
        // the platform default of two.
        mHolder.tenantsEditText.setThreshold(1);
        mHolder.tenantsEditText.setHint(trHelper.find("newmeeting_nav.participants_placeholder"));

        mHolder.locationLabel.setText(trHelper.find("newmeeting_nav.location"));
        mHolder.locationEditText.setHint(trHelper.find("newmeeting_nav.location_placeholder"));

        mHolder.dateLabel.setText(trHelper.find("newmeeting_nav.date"));

        //Duration UI Label
        mHolder.durationLabel.setText(trHelper.find("newmeeting_nav.duration"));


        // The topic field is made visible only when the nav document enables topics; otherwise its
        // visibility is left as the layout defines it.
        if (getNavDoc().isMeetingTopicEnabled()) {
            mHolder.topicEditText.setVisibility(View.VISIBLE);
            mHolder.topicEditText.setHint(trHelper.find("newmeeting_nav.topic_placeholder"));
        }

        mHolder.notesEditText.setHint(trHelper.find("newmeeting_nav.notes_placeholder"));
        mHolder.createMeetingButton.setText(trHelper.find("newmeeting_nav.create_meeting"));
    }

    @Override
    protected void themeViews() {
        super.themeViews();

        //Theme directives
        JsonNode navDirectives = getNavThemeDirectives();

        // Labels get the "title" directive, while the inputs and displayed values get "subtitle".
        Themer.themeScrollView("view", mHolder.scroller, navDirectives);
        Themer.themeTextView("title", mHolder.inviteText, navDirectives);
        Themer.themeTextView("subtitle", mHolder.tenantsEditText, navDirectives);

        Themer.themeTextView("title", mHolder.locationLabel, navDirectives);
        Themer.themeTextView("subtitle", mHolder.locationEditText, navDirectives);

        Themer.themeTextView("title", mHolder.dateLabel, navDirectives);
        Themer.themeTextView("subtitle", mHolder.dateValue, navDirectives);

        Themer.themeTextView("title", mHolder.durationLabel, navDirectives);
        Themer.themeTextView("subtitle", mHolder.durationValue, navDirectives);

        // The topic field is themed even when it stays hidden, so it is already styled if
        // setupViews later shows it.
        Themer.themeTextView("subtitle", mHolder.topicEditText, navDirectives);
        Themer.themeTextView("subtitle", mHolder.notesEditText, navDirectives);
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();

        // The participant input is hidden while loading. hideProgressBar sets it back to VISIBLE
        // unconditionally.
        mHolder.tenantsEditText.setVisibility(View.GONE);
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();

        mHolder.tenantsEditText.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates a row without attaching it (attachToRoot false), so it can be inserted at index 0
     * below. The row label is the item's "token" value, and the cast throws ClassCastException if
     * that value is not a String. Duplicates are not checked: adding the same item twice yields
     * two rows and two list entries.
     */
    public void addTenant(final NewMeetingNavFragment.SuggestionItem tenant) {
        final ViewGroup newTenantRowView = (ViewGroup) LayoutInflater.from(
                getFragment().getActivity()).inflate(
                R.layout.removable_message_recipient, mHolder.tenantsContainer, false);

        final String token = ((String) tenant.getValues().get("token"));

        ((TextView) newTenantRowView.findViewById(R.id.recipient_name)).setText(token);

        newTenantRowView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // List.remove(Object) drops only the first equal entry, so with duplicates each
                // delete removes exactly one entry to match the one row it removes.
                mTenants.remove(newTenantRowView.getTag());
                mHolder.tenantsContainer.removeView(newTenantRowView);
            }
        });

        mTenants.add(tenant);
        newTenantRowView.setTag(tenant);
        // Index 0 places the newest participant at the top of the container.
        mHolder.tenantsContainer.addView(newTenantRowView, 0);

        // Reset the edit text here
        mHolder.tenantsEditText.setText("");
    }

    public void disableCreateMeetingButton() {
        mHolder.createMeetingButton.setEnabled(false);
    }

    public void enableCreateMeetingButton() {
        mHolder.createMeetingButton.setEnabled(true);
    }

    public String getDurationText() {
        // Returns the text last placed by setDurationText, cast from CharSequence.
        return (String) mHolder.durationValue.getText();
    }

    public String getLocation() {
        return mHolder.locationEditText.getText().toString();
    }

    /**
     * Each newline becomes a space and each carriage return is dropped, so "a\r\nb" becomes "a b"
     * and "a\nb" also becomes "a b".
     */
    public String getNotes() {
        // new meetings do not allow/should break newlines
        return mHolder.notesEditText.getText().toString().replace("\n", " ").replace("\r", "");
    }

    public String getTopic() {
        // topic does not allow/should break newlines
        return mHolder.topicEditText.getText().toString().replace("\n", " ").replace("\r", "");
    }

    /**
     * Returns the live field rather than a copy, so a caller's changes also change what the delete
     * buttons operate on.
     */
    public List<NewMeetingNavFragment.SuggestionItem> getTenants() {
        return mTenants;
    }

    public void setDateTimeText(String text) {
        mHolder.dateValue.setText(text);
    }

    public void setDurationText(String text) {
        mHolder.durationValue.setText(text);
    }

    public void setLocationsAdapter(ArrayAdapter<?> adapter) {
        mHolder.locationEditText.setAdapter(adapter);
    }

    public void setTenantsAdapter(ArrayAdapter<?> adapter) {
        mHolder.tenantsEditText.setAdapter(adapter);
    }

    public void setTenantsClickListener(AdapterView.OnItemClickListener listener) {
        mHolder.tenantsEditText.setOnItemClickListener(listener);
    }



    /**
     * Holds the form's widgets; the fields are public so the fragment can reach them directly.
     */
    public class NewMeetingViewHolder extends NavFragmentViewHolder {

        public final ScrollView scroller;

        public final TextView inviteText;

        public final PrireRoAutoCompleteView tenantsEditText;

        public final View locationContainer;
        public final TextView locationLabel;
        public final AutoCompleteTextView locationEditText;

        public final View dateContainer;
        public final TextView dateLabel;
        public final TextView dateValue;

        public final View durationContainer;
        public final TextView durationLabel;
        public final TextView durationValue;

        public final EditText topicEditText;

        public final EditText notesEditText;

        public final Button createMeetingButton;

        protected final LinearLayout tenantsContainer;


        public PrireRoAutoCompleteView getTenantsEditText() {
            return tenantsEditText;
        }

        public NewMeetingViewHolder(View view) {
            super(view);

            scroller = (ScrollView) view.findViewById(R.id.scroller);

            inviteText = (TextView) view.findViewById(R.id.invite_text);

            tenantsEditText = (PrireRoAutoCompleteView) view.findViewById(R.id.tenants_input);

            locationContainer = view.findViewById(R.id.location_container);
            locationLabel = (TextView)view.findViewById(R.id.location_text);
            locationEditText = (AutoCompleteTextView) view.findViewById(R.id.location_input);

            dateContainer = view.findViewById(R.id.start_date_container);
            dateLabel = (TextView) view.findViewById(R.id.date_label);
            dateValue = (TextView) view.findViewById(R.id.date_value);

            //Duration picker
            durationContainer = view.findViewById(R.id.duration_container);
            durationLabel = (TextView)view.findViewById(R.id.duration_label);
            durationValue = (TextView)view.findViewById(R.id.duration_value);

            topicEditText = (EditText) view.findViewById(R.id.topic_input);

            notesEditText = (EditText) view.findViewById(R.id.notes_input);

            createMeetingButton = (Button) view.findViewById(R.id.create_meeting_button);

            tenantsContainer = (LinearLayout) getView().findViewById(R.id.recipients_container);

            // Build dividers between and after the rows
            GradientDrawable divider = (GradientDrawable) (new GradientDrawable()).mutate();
            // The divider is 1dp in both dimensions, converted to pixels and truncated to an int.
            divider.setSize((int) DeviceHelper.toDensity(1), (int) DeviceHelper.toDensity(1));
            getThemeHelper().setColor(divider, "#eee");
            tenantsContainer.setDividerDrawable(divider);
            // Dividers are drawn between rows and after the last row, but not before the first.
            tenantsContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
        }
    }
}
