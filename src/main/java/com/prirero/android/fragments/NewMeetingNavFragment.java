/*
 * Builds a new meeting from user input and saves it to the active event's device database.
 * onCreateView wraps the layout in a NewMeetingNavFragmentView, and onActivityCreated then creates
 * the adapters, wires the listeners and seeds defaults: start time now, any pre-invited
 * participants, and the first duration option when no duration text is shown yet. Participant
 * picks go through PaxAdapter into the view's tenant list, and copyTenantsInfoToModel copies them
 * into meetingModel, which then feeds location suggestions and the schedule pane. The schedule
 * pane is a child fragment pushed onto the back stack; it reports the chosen time back through
 * onTimeSelected. createMeeting fills the remaining fields and, on a background task, creates the
 * meeting, attendance and notification documents in that order.
 */
package com.prirero.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.LocalNotificationDocument;
import com.prirero.android.models.MeetingAttendanceDocument;
import com.prirero.android.models.MeetingDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.prirero.android.metadata.UiErrorsCodes;
import com.prirero.android.tasks.SearchExecutor;
import com.prirero.android.ui.views.NewMeetingNavFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class NewMeetingNavFragment extends NavFragment<NewMeetingNavFragmentView>
{


    /**
     * Created fresh in onActivityCreated and filled step by step by the listeners; it must not be
     * read before then.
     */
    protected MeetingDocument meetingModel;
    /**
     * Meeting start as Unix seconds in an int, seeded from the clock and replaced by
     * onTimeSelected; createMeeting copies it into both timestamp fields.
     */
    protected int meetingTimestamp;

    /**
     * Debounce delay for search-on-demand queries, one second in milliseconds.
     */
    protected static final long SEARCH_DELAY = TimeUnit.SECONDS.toMillis(1);

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = NewMeetingNavFragment.class.getSimpleName();

    protected ArrayAdapter<SuggestionItem> durationsAdapter;
    protected PaxAdapter tenantsAdapter;
    protected ArrayAdapter<SuggestionItem> locationsAdapter;
    protected NewMeetingNavFragmentView mView;

    /**
     * Only the latest search is kept, so performSearch can cancel it before starting another.
     */
    protected SearchExecutor mCurrentTask;

    protected NewMeetingScheduleFragment mNewMeetingScheduleFragment;

    /**
     * Receives the delayed search messages (what = 0) posted by the editor action listener, so
     * that only the last query within SEARCH_DELAY runs. The isActive check stops a search after
     * the fragment is no longer active, and any exception from the search is dropped.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String token = (String) msg.obj;
            try {
                if (isActive())
                    performSearch(token);
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void setNavMenu() {
        // no nav menu for this fragment
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // mView already exists here because onCreateView runs before onActivityCreated; the
        // adapters must be created before they are handed to the view and before setupViews runs.
        super.onActivityCreated(savedInstanceState);
        meetingModel = new MeetingDocument();
        durationsAdapter = new ArrayAdapter<SuggestionItem>(getActivity(), android.R.layout.simple_list_item_1);
        locationsAdapter = new ArrayAdapter<SuggestionItem>(getActivity(), android.R.layout.simple_dropdown_item_1line);
        tenantsAdapter = new PaxAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line);
        mView.setLocationsAdapter(locationsAdapter);
        mView.setTenantsAdapter(tenantsAdapter);
        mView.setupViews();

        // In search-on-demand mode row 0 of the dropdown is the synthetic item that PaxAdapter's
        // filter builds from the typed text. Picking it runs a search at once, puts the text back
        // with the cursor at the end and reopens the dropdown. Any other row becomes a tenant,
        // which refreshes the model and the location suggestions.
        mView.setTenantsClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SuggestionItem selectedItem = tenantsAdapter.getItem(position);
                SuggestionItem sItem = (SuggestionItem) parent.getItemAtPosition(position);

                if (getNavDoc().isSearchOnDemand() && (position == 0) ) {
                    performSearch(sItem.toString());
                    mView.getViewHolder().getTenantsEditText().setText(sItem.toString());
                    mView.getViewHolder().getTenantsEditText().setSelection(sItem.toString().length());
                    mView.getViewHolder().getTenantsEditText().showDropDown();
                } else {
                    mView.addTenant(selectedItem);
                    copyTenantsInfoToModel();
                    loadLocationSuggestions();
                }
            }
        });

        // Participants invited in advance are rendered with the participants render mappings, so
        // they look the same as picked suggestions; the model and locations are refreshed once,
        // after all of them are added.
        List<Map<String, Object>> invitedParticipants = this.getNavDoc().getInvitedParticipants();
        NavDocument paxGraph = this.getNavDoc().getParticipants();
        if (invitedParticipants != null && invitedParticipants.size() > 0)
        {
            for (Map<String,Object> participant : invitedParticipants)
            {
                SuggestionItem item = new SuggestionItem(participant, paxGraph.getRenderMappings());
                mView.addTenant(item);
            }
            copyTenantsInfoToModel();
            loadLocationSuggestions();
        }

        final NewMeetingNavFragmentView.NewMeetingViewHolder holder = mView.getViewHolder();

        // showDropDown is posted instead of called directly, so it runs after the focus change has
        // finished and the field is ready to show a popup.
        holder.locationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hasFocus) {
                            holder.locationEditText.showDropDown();
                        }
                    }
                });
            }
        });

        holder.locationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceHelper.showKeyboard(holder.locationEditText.getContext(), holder.locationEditText);
            }
        });

        // open the pane to schedule the meeting
        holder.dateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSchedulePane();
            }
        });

        // open durations dialog, for picking a duration
        holder.durationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An anonymous subclass is used so the chosen duration goes straight into
                // meetingModel and the view before the dialog closes itself.
                DurationSelectDialogFragment picker = new DurationSelectDialogFragment()
                {
                    @Override
                    protected void onDurationSelected(int duration, String durationText)
                    {
                        meetingModel.setDuration(duration);
                        mView.setDurationText(durationText);
                        dismiss();
                    }
                };
                picker.setDurationsAdapter(durationsAdapter);
                picker.show(getFragmentManager(), "durationPicker");
            }
        });

        holder.createMeetingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createMeeting();
            }
        });

        // set meeting starttime to now(ish)
        meetingTimestamp = (int) (System.currentTimeMillis() / 1000);
        // The start time shown here uses the fixed "dd.MM HH:mm" pattern, not the nav document's
        // display template that onTimeSelected uses.
        setDateTime(meetingTimestamp);

        // With search on demand the full participant list is never preloaded; each IME search
        // action with non-empty text replaces any pending message and schedules one delayed search
        // through mHandler. The listener returns true in every case, so every editor action is
        // consumed.
        if(getNavDoc().isSearchOnDemand()){

            mView.getViewHolder().getTenantsEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    String query = v.getText().toString();
                    if (actionId == EditorInfo.IME_ACTION_SEARCH && !"".equals(query)) {
                        mView.getViewHolder().getTenantsEditText().dismissDropDown();
                        mHandler.removeMessages(0);
                        Message msg = mHandler.obtainMessage(0, query);
                        mHandler.sendMessageDelayed(msg, SEARCH_DELAY);
                    }
                    return true;
                }
            });
        } else{
            loadTenantSuggestions();
        }
        // Runs last so the tenant and time setup above is done before durations start loading in
        // the background.
        getDurationOptions(); // load duration options
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_newmeeting_nav);
        mView = new NewMeetingNavFragmentView(this, getNavDoc(), view);
        return mView.getView();
    }

    @Override
    protected void onReloadTriggered() {
    }

    @Override
    public void onStop()
    {
        // Hides the soft keyboard before the fragment stops, so it does not stay open over the
        // next screen.
        DeviceHelper.hideKeyboard(getActivity(), getView());
        super.onStop();
    }

    @SuppressLint("NewApi")
    public void createMeetingAttendance() throws IOException
    {
        MeetingAttendanceDocument doc = new MeetingAttendanceDocument();
        // Called by createMeeting after the meeting document has been created, so the id and
        // timestamp come from the model at that point.
        PrireRoDatabase db = mApp.getActiveEvent().getDeviceDatabase();

        // Derived id: owner "p1" and meeting "m7" give "p1-m7-attendance", so each meeting gets
        // one attendance document per owner.
        doc.setId(meetingModel.getOwner() + "-" + meetingModel.getId() + "-attendance");
        doc.setOwner(meetingModel.getOwner());
        doc.setTenants(meetingModel.getTenants());
        doc.setMeetingId(meetingModel.getId());
        doc.setTimestamp(meetingModel.getTimestamp());
        doc.setAttendance("yes");
        db.create(doc);
    }

    @SuppressLint("NewApi")
    public void createMeetingNotification() throws IOException
    {
        LocalNotificationDocument doc = new LocalNotificationDocument();
        PrireRoDatabase db = mApp.getActiveEvent().getDeviceDatabase();

        // Same scheme as the attendance id with the suffix "-notification", e.g.
        // "p1-m7-notification".
        doc.setId(meetingModel.getOwner() + "-" + meetingModel.getId() + "-notification");
        doc.setOwner(meetingModel.getOwner());

        // 10 minutes before meeting schedule the notification
        doc.setNotifyDate(meetingModel.getStartTimestamp() - 600);
        doc.setStatus("scheduled");

        StringBuilder sb = new StringBuilder();
        // Subtitle example: invitees ["Ann", "Bo"] and location "Room 2" give "<meeting_with> Ann,
        // Bo in 10 minutes <meeting_in> Room 2". The comma is added only when another invitee
        // follows, and the location part is skipped when the location is null or empty.
        sb.append(getTrHelper().find("newmeeting_nav.local_notification.meeting_with") + " ");

        Iterator<String> iter = meetingModel.getInvitees().iterator();

        while (iter.hasNext()) {
            sb.append(iter.next());
            if (iter.hasNext()) sb.append(", ");
        }

        sb.append(" in 10 minutes");

        if(meetingModel.getLocation() != null && meetingModel.getLocation().length() > 0){
            sb.append(" " + getTrHelper().find("newmeeting_nav.local_notification.meeting_in") + " ");
            sb.append(meetingModel.getLocation());
        }

        doc.setSubtitle(sb.toString());
        doc.setTimestamp(meetingModel.getTimestamp());
        doc.setTitle(getTrHelper().find("newmeeting_nav.local_notification.title"));

        // The subtitle and title are spliced into a Mustache template: each sits inside a
        // jsonescape section, and the whole JSON payload sits inside a urlescape section. The JSON
        // "title" key receives the subtitle and the "message" key receives the title.
        String url = "spotme://alert?{{#urlescape}}{\"title\":\"{{#jsonescape}}" + doc.getSubtitle() + "{{/jsonescape}}\",\"message\":\"{{#jsonescape}}" + doc.getTitle() + "{{/jsonescape}}\",\"buttons\":[{\"title\":\"Dismiss\"}]}{{/urlescape}}";

        List<String> urls = new ArrayList<String>();
        urls.add(url);
        doc.setUrls(urls);

        db.create(doc);

    }

    /**
     * Callback from the schedule pane. The nav document's "doc" template turns the picked time
     * into the stored integer, and the "display" template then renders that stored value for the
     * view. If the "doc" template does not render a plain integer, Integer.valueOf throws. Nothing
     * happens when meetingModel is still null.
     */
    public void onTimeSelected(long time)
    {
        if (meetingModel != null)
        {

            NavDocument startTime = this.getNavDoc().getStartTime();

            String displayTemplate = startTime.getRenderMapping("display");
            String modelTemplate = startTime.getRenderMapping("doc");

            RenderValues rm = new RenderValues();
            rm.put("value", time);

            meetingTimestamp = Integer.valueOf(MustacheHelper.execute(modelTemplate, rm));
            meetingModel.setTimestamp(meetingTimestamp);

            rm.put("value", meetingTimestamp);
            String displayValue = MustacheHelper.execute(displayTemplate, rm);

            // display the chosen time
            mView.setDateTimeText(displayValue);

            // Pops the schedule fragment that loadSchedulePane pushed, so this fragment shows
            // again.
            getFragmentManager().popBackStackImmediate();

            // restore the title
            setTitle();

        }
    }

    /**
     * A dropdown entry whose values map holds rendered strings, keyed as in the render mappings.
     * The string constructor sets only "title" and leaves original null.
     */
    public static class SuggestionItem
    {
        protected final Map<String, Object> values = new HashMap<String, Object>();
        protected Map<String, Object> original;

        public SuggestionItem(String input){
            values.put("title", input);
        }

        /**
         * Each value in map is a Mustache template rendered against the source record o. For
         * example, mapping {"title": "{{name}}"} with record {"name": "Ann"} stores title "Ann".
         * The record itself is kept as original.
         */
        public SuggestionItem(Map<String, Object> o, Map<String, Object> map)
        {
            original = o;
            RenderValues rv = new RenderValues(original);
            for (String key : map.keySet())
            {
                String s = MustacheHelper.execute((String) map.get(key), rv);
                values.put(key, s);
            }
        }

        public Map<String, Object> getOriginalValues() {
            return this.original;
        }

        public Map<String, Object> getValues()
        {
            return this.values;
        }

        @Override
        public String toString()
        {
            // The adapters and filter compare and display this text, so an item without a "title"
            // shows as empty and matches only an empty query.
            return values.containsKey("title") ? (String) values.get("title") : "";
        }
    }

    protected class BubbleSpan extends DynamicDrawableSpan {
        private final Context ctx;

        public BubbleSpan(Context c) {
            ctx = c;
        }

        @Override
        public Drawable getDrawable() {
            Drawable d = ctx.getResources().getDrawable(R.drawable.token_element);
            // The bubble drawable always gets fixed 100 by 20 pixel bounds, whatever the token's
            // text.
            d.setBounds(0, 0, 100, 20);
            return d;
        }
    }

    /**
     * Splits the text into tokens at newline characters instead of commas.
     */
    public static class NewLineTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            // Walks back to just after the previous newline, then skips any newlines that start
            // the token. For text "Ann\nBo" with cursor 6, i stops at 4, so the token starts at
            // "Bo".
            int i = cursor;

            while (i > 0 && text.charAt(i - 1) != '\n') {
                i--;
            }
            while (i < cursor && text.charAt(i) == '\n') {
                i++;
            }

            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            // Returns the index of the first newline at or after the cursor, or the text length
            // when none follows. For "Ann\nBo" with cursor 0 it returns 3.
            int i = cursor;
            int len = text.length();

            while (i < len) {
                if (text.charAt(i) == '\n') {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();

            // The loop skips trailing spaces, so the check below sees the last other character.
            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }

            // A token that already ends in a newline, ignoring trailing spaces, is returned as is:
            // "Ann\n  " is unchanged, while "Ann " becomes "Ann \n". Spans are copied onto the new
            // text so styling such as bubbles survives.
            if (i > 0 && text.charAt(i - 1) == '\n') {
                return text;
            } else {
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + "\n");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                            Object.class, sp, 0);
                    return sp;
                } else {
                    return text + "\n";
                }
            }
        }
    }

    protected void focusTextInput(View view) {
        view.requestFocus();
        // Requests both normal and touch-mode focus, and asks the window to show the soft input,
        // so the keyboard comes up for view.
        view.requestFocusFromTouch();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /*
        Load duration options into the durations adapter
     */
    @SuppressLint("NewApi")
    protected void getDurationOptions()
    {
        // Loads only while the adapter is empty, so a repeat call does not add the options twice.
        if (durationsAdapter == null || durationsAdapter.getCount() == 0)
        {
            new SimpleTask()
            {
                @Override
                protected void doInBackground()
                {
                    NavDocument drtnGraph = getNavDoc().getDurationsList();
                    // The durations data source is cast straight to a list of maps; a source of
                    // any other shape fails the task and goes to onError.
                    List<Map<String, Object>> durations = (List<Map<String, Object>>) drtnGraph.getDataSource().getSource();
                    for (Map<String, Object> o : durations)
                    {
                        durationsAdapter.add(new SuggestionItem(o, drtnGraph.getRenderMappings()));
                    }
                }

                @Override
                protected void onSuccess()
                {
                    // A duration the user has already picked wins; otherwise the first option
                    // becomes the default. If its "duration" value cannot be converted to an int,
                    // the model falls back to 2700 seconds while the view still shows the first
                    // option's title.
                    String durationText = mView.getDurationText();
                    if (Strings.isNullOrEmpty(durationText))
                    {
                        SuggestionItem first = durationsAdapter.getItem(0);

                        // set meeting duration
                        try {
                            meetingModel.setDuration(CouchTyper.toInt(first.getValues().get("duration")));
                        } catch (Exception e) {
                            e.printStackTrace();
                            meetingModel.setDuration(2700); // default to 45 min
                        }
                        mView.setDurationText((String) first.getValues().get("title"));

                    }
                }

                @Override
                protected void onError(Throwable t)
                {
                    PrireRoLog.e(TAG, "Failed to setup durations", t);
                }
            }.execute();
        }
    }

    /**
     * Loads location suggestions for the current invitees into the locations adapter
     */
    protected void loadLocationSuggestions()
    {
        NavDocument locationsDoc = this.getNavDoc().getLocations();
        if (locationsDoc != null)
        {

            HashMap<String, Object> inviteesMapping = new HashMap<String, Object>();
            // The current tenant ids are passed as an extra "invitees" render value, so the
            // location source can depend on who is invited. The adapter is cleared and refilled on
            // each load, so stale locations do not remain.
            inviteesMapping.put("invitees", meetingModel.getTenants());

            locationsDoc.getSourceLoader().withAdditionalRenderMapping(inviteesMapping).loadSource(new SourceConsumer()
                {
                    @Override
                    public void onSourceLoaded(List<Map<String, Object>> locationSources)
                    {
                        locationsAdapter.clear();
                        for (Map<String, Object> locationData : locationSources)
                        {
                            locationsAdapter.add(new SuggestionItem(locationData, locationsDoc.getRenderMappings()));
                        }
                    }
                });
        }
    }

    /**
     * Whether the view has a tenants list
     */
    protected boolean checkTenants()
    {
        // Passes whenever the view returns a tenant list, whatever its size.
        return mView.getTenants() != null;
    }

    /**
     * Copies tenant names and ids from the picked suggestion items into the meeting model
     */
    protected void copyTenantsInfoToModel()
    {
        // Names and pids are de-duplicated separately, keeping first-seen order. Two tenants with
        // the same name but pids "a" and "b" give invitees ["Ann"] and tenants ["a", "b"], so the
        // two lists can differ in length. When the view has no list the model keeps its previous
        // values.
        List<String> invitees = new ArrayList<String>();
        List<String> tenants = new ArrayList<String>();

        List<SuggestionItem> tenantItems = mView.getTenants();

        if (tenantItems != null)
        {
            for (SuggestionItem item : tenantItems)
            {
                String name = (String) item.getValues().get("name");
                String pid = (String) item.getValues().get("pid");

                if (!invitees.contains(name))
                {
                    invitees.add(name);
                }
                if (!tenants.contains(pid))
                {
                    tenants.add(pid);
                }
            }
            meetingModel.setInvitees(invitees);
            meetingModel.setTenants(tenants);
        }
    }

    /**
     * Loads participant suggestions into the tenants adapter
     */
    @SuppressLint("NewApi")
    protected void loadTenantSuggestions()
    {
        // getCount here is PaxAdapter's filtered count, not the size of the full list, so the load
        // runs while no filtered results are showing. The progress bar shown here is hidden once
        // the source has loaded.
        if (this.tenantsAdapter == null || tenantsAdapter.getCount() <= 0)
        {
            final NavDocument participantsDoc = this.getNavDoc().getParticipants();
            mView.showProgressBar();
            participantsDoc.getSourceLoader().loadSource(new SourceConsumer()
            {
                @Override
                public void onSourceLoaded(List<Map<String, Object>> tenants)
                {
                    tenantsAdapter.clear();
                    for (Map<String, Object> tenantData : tenants)
                    {
                        tenantsAdapter.add(new SuggestionItem(tenantData, participantsDoc.getRenderMappings()));
                    }
                    mView.hideProgressBar();
                }
            });
        }
    }

    protected void loadSchedulePane() {
        DeviceHelper.hideKeyboard(getActivity(), getView());

        // The anonymous subclass sends the scheduled time back to onTimeSelected and restores this
        // fragment's title when the pane is destroyed.
        mNewMeetingScheduleFragment = new NewMeetingScheduleFragment() {

            @Override
            public void setNavMenu() {
                // do nothing
            }

            @Override
            public void onDestroy() {
                super.onDestroy();

                // restore the title
                setTitle();
            }

            @Override
            protected void onTimeScheduled(long time) {
                onTimeSelected(time);
            }
        };

        // Copies the tenants first, so the "tenants" argument holds the current picks and not the
        // last saved list.
        copyTenantsInfoToModel();

        Bundle args = new Bundle();
        args.putSerializable("availability", this.getNavDoc().getAvailability());
        args.putSerializable("tenants", (Serializable) meetingModel.getTenants());
        args.putInt("meetingTimestamp", meetingTimestamp);
        args.putInt("meetingDuration", meetingModel.getDuration());

        mNewMeetingScheduleFragment.setArguments(args);
        // Hides this fragment instead of removing it, so its state stays intact, and adds the pane
        // to the back stack so that popBackStackImmediate in onTimeSelected returns here.
        // commitAllowingStateLoss lets the transaction commit even after the state has been saved.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .hide(this)
                .add(R.id.nav_container, mNewMeetingScheduleFragment, "schedule")
                .addToBackStack(mNewMeetingScheduleFragment.getTag())
                .commitAllowingStateLoss();
    }

    /**
     * Will render a timestamp in seconds to a user readable string
     */
    protected void setDateTime(int timestamp)
    {
        // The int seconds are widened to long before multiplying by 1000, so the millisecond value
        // does not overflow an int.
        DateTime dt = new DateTime((long)timestamp * 1000);
        DateTimeFormatter dtf = DateTimeFormat.forPattern("dd.MM HH:mm");
        mView.setDateTimeText(dtf.print(dt));

    }

    protected void createMeeting()
    {
        // The button stays disabled until the task fails or the participant check fails, so
        // repeated taps cannot create duplicate meetings.
        mView.disableCreateMeetingButton();

        Map<String, Object> actPerson = new RenderValues(mApp.getActiveEvent().getActivatedPerson());
        NavDocument paxGraph = this.getNavDoc().getParticipants();

        String inviterTemplate = (String) paxGraph.getRenderMappings().get("inviter");
        String nameTemplate = (String) paxGraph.getRenderMappings().get("name");

        // The inviter comes from the "inviter" template when it is set, otherwise from the "name"
        // template, both rendered against the activated person.
        if (!Strings.isNullOrEmpty(inviterTemplate))
        {
            meetingModel.setInviter(MustacheHelper.execute(inviterTemplate, actPerson));
        }
        else
        {
            meetingModel.setInviter(MustacheHelper.execute(nameTemplate, actPerson));
        }

        // set owner to currently logged in person
        meetingModel.setOwner((String) actPerson.get("_id"));

        // Without a tenant list the meeting is not saved; the button is enabled again so the user
        // can retry.
        if (!checkTenants())
        {
            mView.displayToast(getTrHelper().find("newmeeting_nav.participants_missing"));
            mView.enableCreateMeetingButton();
        }
        else
        {

            copyTenantsInfoToModel();

            meetingModel.setLocation(mView.getLocation());
            meetingModel.setNotes(mView.getNotes());
            if (this.getNavDoc().isMeetingTopicEnabled()) {
                meetingModel.setTopic(mView.getTopic());
            }

            new SimpleTask()
            {

                @Override
                protected void doInBackground() throws IOException
                {
                    PrireRoDatabase db = mApp.getActiveEvent().getDeviceDatabase();
                    // Both timestamps are taken from meetingTimestamp just before saving, so the
                    // last time picked or the default start is the one stored.
                    meetingModel.setTimestamp(meetingTimestamp);
                    meetingModel.setStartTimestamp(meetingTimestamp);
                    try
                    {
                        // The meeting is created before the attendance and notification documents,
                        // which build their ids from the meeting id. An IOException at any step
                        // skips the remaining documents and reaches onError.
                        db.create(meetingModel);
                        PrireRoLog.v(TAG, "Meeting document created ::: id -> " + meetingModel.getId() + " ::: owner id -> "
                                + meetingModel.getOwner());

                        createMeetingAttendance();
                        createMeetingNotification();
                    }
                    catch (IOException e)
                    {
                        throw e;
                    }
                }

                @Override
                protected void onError(Throwable t)
                {
                    PrireRoLog.e(TAG, "Error at meeting creation: " + UiErrorsCodes.Meeting.CreationFailed, t);
                    ErrorUiNotifier.showDialog(UiErrorsCodes.Meeting.CreationFailed, "newmeeting_nav.create.error");
                    mView.enableCreateMeetingButton();
                }

                @Override
                protected void onSuccess()
                {
                    // After a successful save, replication is flushed so the new documents are
                    // sent on, and the fragment is popped off the back stack.
                    getServiceManager().flushReplications(true);
                    mView.displayToast(getTrHelper().find("newmeeting_nav.create.success"));
                    getFragmentManager().popBackStackImmediate();
                }

            }.execute();
        }
    }

    /**
     * Keeps two lists: fullList holds every suggestion added, and listResult holds what the
     * dropdown shows. add, clear, getCount and getItem work only on these lists, not on
     * ArrayAdapter's own storage, so new items become visible only after the filter publishes
     * them.
     */
    public class PaxAdapter extends ArrayAdapter<SuggestionItem> implements Filterable
    {

        private Context mContext;

        private List<SuggestionItem> fullList;

        private List<SuggestionItem> listResult;

        public PaxAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
            fullList = new ArrayList<SuggestionItem>();
            listResult = new ArrayList<SuggestionItem>();
            mContext = context;
        }

        public void add(SuggestionItem recipient)
        {
            // fullList is locked because performFiltering reads it on the Filter's worker thread.
            synchronized (fullList)
            {
                fullList.add(recipient);
            }
        }

        public void clear()
        {
            synchronized (fullList)
            {
                fullList.clear();
            }
            listResult.clear();
        }

        @Override
        public int getCount()
        {
            return listResult.size();
        }

        @Override
        public SuggestionItem getItem(int index)
        {
            return listResult.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Assign the layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView;

            // In search-on-demand mode row 0 is the query row, inflated with a hint line and
            // themed as a list header. Every other row uses the plain one-line dropdown layout.
            if (getNavDoc().isSearchOnDemand() && (position == 0)) {
                rowView = inflater.inflate(R.layout.row_autocomplete_search, parent, false);
                TextView text = (TextView) rowView.findViewById(R.id.text);
                text.setText(listResult.get(position).toString());
                TextView hint = (TextView) rowView.findViewById(R.id.hint);
                hint.setText(mTrHelper.find("newmeeting_nav.search_on_demand"));
                themeSearchHeader(rowView, hint, text);

            } else {
                rowView = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
                TextView text = (TextView) rowView.findViewById(android.R.id.text1);
                text.setText(listResult.get(position).toString());
            }
            return rowView;

        }

        public void themeSearchHeader(View rowView, TextView hint, TextView text) {
            // Styles come from the "list" theme directives: the row background from "header_view",
            // and the hint and query text from that node's "title" and "subtitle" entries.
            JsonNode listDirectives = getNavThemeDirectives().path("list");

            JsonNode headerNode = listDirectives.path("header_view");
            Themer.themeBackgroundView("header_view", rowView, listDirectives);
            Themer.themeTextView("title", hint, headerNode);
            Themer.themeTextView("subtitle", text, headerNode);
        }

        @Override
        public Filter getFilter()
        {
            return new Filter()
            {

                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    // Matching is a case-insensitive substring test on each item's title. With
                    // fullList ["Anna", "Bob"] and constraint "an" the result is ["Anna"]; in
                    // search-on-demand mode it is ["an", "Anna"], with the query item first. A
                    // null constraint gives a count of 0.
                    FilterResults filterResults = new FilterResults();
                    List<SuggestionItem> listResultTmp = new ArrayList<SuggestionItem>();
                    if (constraint != null)
                    {

                        if (getNavDoc().isSearchOnDemand()) {
                            listResultTmp.add(0, new SuggestionItem(constraint.toString()));
                        }

                        synchronized (fullList)
                        {
                            for (SuggestionItem item : fullList)
                            {
                                if (item.toString().toLowerCase().contains(constraint.toString().toLowerCase()))
                                {
                                    listResultTmp.add(item);
                                }
                            }
                        }
                        filterResults.values = listResultTmp;
                        filterResults.count = listResultTmp.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    // listResult is replaced only when there are results; with none, the previous
                    // list is kept and the view is told its data is invalid.
                    if (results != null && results.count > 0)
                    {
                        listResult = (List<SuggestionItem>) results.values;
                        notifyDataSetChanged();
                    }
                    else
                    {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

    }

    public void performSearch(String token)
    {

        // Any running search is cancelled first, so an empty token only stops the current search.
        if (mCurrentTask != null)
        {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
        }

        if (!Strings.isNullOrEmpty(token))
        {

            mView.showProgressBar();

            final NavDocument participantsDoc = this.getNavDoc().getParticipants();

            mCurrentTask = new SearchExecutor(participantsDoc.getDataSource())
            {
                @Override
                protected void onDone(List<Map<String, Object>> result)
                {

                    // The results replace the whole suggestion list. Re-running the filter on the
                    // current text rebuilds listResult, because adding items alone does not change
                    // what the dropdown shows.
                    tenantsAdapter.clear();

                    for (Map<String, Object> targetPersonData : result)
                    {

                        SuggestionItem item = new SuggestionItem(targetPersonData, participantsDoc.getRenderMappings());
                        tenantsAdapter.add(item);

                    }

                    tenantsAdapter.notifyDataSetChanged();

                    mView.getViewHolder().getTenantsEditText().performFiltering(mView.getViewHolder().getTenantsEditText().getText(),KeyEvent.KEYCODE_UNKNOWN);

                    // Posted so the progress bar is hidden and the dropdown opened after the
                    // filtering queued above has been handed to the text view.
                    mView.getViewHolder().getTenantsEditText().post(new Runnable(){
                        @Override
                        public void run()
                        {
                            mView.hideProgressBar();
                            mView.getViewHolder().getTenantsEditText().showDropDown();
                        }
                    });
                }
            };
            mCurrentTask.execute(token);
        }
    }

}
