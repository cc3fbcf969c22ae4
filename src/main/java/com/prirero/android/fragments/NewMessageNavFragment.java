/*
 * Drives a compose-message screen: a recipient autocomplete box, a message body and a send menu
 * item. Recipients come from one of two modes. Either the nav document's source loader fills the
 * list once, or a search runs for the typed text one second after the keyboard search action. Both
 * paths fill RecipientAdapter's full list. Its filter then builds the visible rows, dropping the
 * sender and recipients already picked. Sending writes one message document to the device database
 * on a SimpleTask, then clears the form and flushes the upstream and personal replication streams.
 */
package com.prirero.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.prirero.android.metadata.UiErrorsCodes;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.tasks.SearchExecutor;
import com.prirero.android.ui.views.NewMessageFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NewMessageNavFragment extends NavFragment<NewMessageFragmentView> {

    /**
     * Delay in milliseconds between the keyboard search action and the search. A second search
     * press within this window replaces the pending one, because the listener removes every queued
     * message with what 0 first.
     */
    protected static final long SEARCH_DELAY = TimeUnit.SECONDS.toMillis(1);

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected NewMessageFragmentView mView;
    protected RecipientAdapter mRecipientAdapter;
    protected SearchExecutor mCurrentTask;

    /**
     * Receives the delayed what-0 messages posted by the editor action listener, with the query
     * string in obj. The search runs only while isActive() reports true. Any exception thrown
     * during the search is caught here and goes no further.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String token = (String) msg.obj;
            try {
                if (isActive()) {
                    performSearch(token);
                }
            } catch (Exception e) {}
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {

        View view = inflateFragmentView(inflater, container, R.layout.fragment_new_message);
        mView = new NewMessageFragmentView(this, getNavDoc(), view);

        // The adapter must exist and be handed to the view before setupViews runs, since the view
        // takes the adapter it shows from setRecipientAdapter.
        mRecipientAdapter = new RecipientAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line);
        mView.setRecipientAdapter(mRecipientAdapter);

        mView.setupViews();

        // In on-demand mode nothing is preloaded and searches start only from the keyboard.
        // Otherwise the whole target audience is loaded at once.
        if(getNavDoc().isSearchOnDemand()) {
            mView.getViewHolder().getRecipientAutoCompleteView().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                String query = textView.getText().toString();
                // Only the search action with non-empty text schedules a search. Returning true
                // marks every editor action as handled, including ignored ones.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(!"".equals(query)) {
                        mView.getViewHolder().getRecipientAutoCompleteView().dismissDropDown();
                        mHandler.removeMessages(0);
                        Message msg = mHandler.obtainMessage(0, query);
                        mHandler.sendMessageDelayed(msg, SEARCH_DELAY);
                    }
                }
                return true;
            }});
        } else {
            loadTargetAudience();
        }

        return mView.getView();
    }

    @Override
    public void setNavMenu() {
        MenuItem send = inflateMenu(R.menu.new_message_menu).findItem(R.id.menu_send);
        send.setTitle(TrHelper.getInstance().find("general.send"));
    }

    @Override
    public void onResume() {
        super.onResume();
        mView.selectRecipientsOrMessageBody();
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before the superclass pauses, while getView() still refers to
        // this fragment's view.
        DeviceHelper.hideKeyboard(getActivity(), getView());
        super.onPause();
    }

    @Override
    protected void onReloadTriggered() {
        // Reload only refetches the preloaded audience. In on-demand mode the list comes from
        // searches, so there is nothing to reload.
        if(!getNavDoc().isSearchOnDemand()) {
            loadTargetAudience();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send item is always reported as handled. Every other item is passed to the
        // superclass.
        boolean result = true;

        switch(item.getItemId()) {
            case R.id.menu_send:
                sendMessage();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Collects the selected recipient ids and appends the sender's _id to the same list. For
     * example, two selected recipients give three tenants, with the sender last.
     */
    protected List<String> getTenantList() {
        Map<String, Object> sender = mApp.getActiveEvent().getActivatedPerson();
        List<String> pids = mView.getSelectedRecipientIds();
        pids.add((String) sender.get("_id"));
        return pids;
    }

    /**
     * The progress bar stays visible until the source consumer is called back. Adding people only
     * fills the adapter's full list. The visible rows appear once the filter runs on the typed
     * text.
     */
    protected void loadTargetAudience() {
        mView.showProgressBar();
        getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> targetAudiencePersonalData) {

                mRecipientAdapter.clear();
                for (Map<String, Object> targetPersonData : targetAudiencePersonalData)
                {
                    Recipient recipient = new Recipient(targetPersonData, getNavDoc().getRenderMappings());
                    mRecipientAdapter.add(recipient);

                }
                mView.hideProgressBar();
                mView.selectRecipientsOrMessageBody();

                // When recipients were already chosen, the recipient area collapses after loading
                // so the body is the focus.
                if (mView.hasSelectedRecipients()) {
                    mView.collapseRecipients();
                }
            }
        });
    }

    /**
     * Does nothing when the body is empty. When recipients are missing it shows a toast. Otherwise
     * it writes the document off the UI thread.
     */
    protected void sendMessage() {
        if (mView.hasBody()) {
            if (!mView.hasSelectedRecipients()) {
                String text = mView.translateWithoutOverride("please_add_recipients");
                mView.displayToast(text);
            } else {
                new SimpleTask() {

                    @Override
                    protected void onPreExecute() {
                        String text = mView.translateWithoutOverride("sending_message");
                        mView.displaySnackbar(text);
                    }

                    @Override
                    protected void doInBackground() throws IOException {
                        // A fresh random UUID is used as the conversation id, so each send starts
                        // its own conversation id.
                        UUID id= UUID.randomUUID();
                        writeMessageDocument(id.toString());
                    }

                    @Override
                    protected void onSuccess() {
                        // The form is cleared only on success. After a failure the body and
                        // recipients stay in place for another try.
                        mView.clearMessageBody();
                        mView.clearSelectedRecipients();
                        mView.selectRecipientAutoCompleteView();
                        ServiceManager smgr = ServiceManager.getInstance();
                        List<String> streamIds = new ArrayList<String>();
                        streamIds.add(ReplStreamType.UPSTREAM.id);
                        streamIds.add(ReplStreamType.PERSONAL.id);
                        // Both the upstream and personal streams are flushed right after the
                        // write, so the new document is pushed through replication.
                        smgr.flushReplications(streamIds, true);

                        String text = mView.translateWithoutOverride("message_sent");
                        mView.displaySnackbar(text);
                    }

                    @Override
                    protected void onError(Throwable t) {
                        PrireRoLog.e(TAG, "Failed to send: " + t.getMessage(), t);
                        ErrorUiNotifier.showDialog(UiErrorsCodes.Conversation.CreateConversationFailed, "conversation_nav.start_conversation_failed");
                    }

                }.execute();
            }
        }
    }

    /**
     * Builds the message map from the current view state and the active person. The sender's _id
     * becomes fp_owner and is also included in fp_tenants.
     */
    protected void writeMessageDocument(String conversationId) throws IOException {
        Map<String, Object> message = new HashMap<>();
        message.put("body", mView.getMessageBody());
        message.put("conversation_id", conversationId);
        message.put("fp_owner", mApp.getActiveEvent().getActivatedPerson().get("_id"));
        message.put("fp_repl", "unsafe");
        message.put("fp_tenants", getTenantList());
        message.put("fp_type", "mail");
        message.put("recipients", mView.getSelectedRecipientNames());
        message.put("sender", mView.getSenderName());
        // Converts milliseconds to whole seconds by integer division, so 5999 ms is stored as 5.
        message.put("timestamp", System.currentTimeMillis() / 1000L);
        message.put("type", "conversationmessage");
        message.put("participants", mView.getSelectedParticipants());
        PrireRoDatabase db = mApp.getActiveEvent().getDeviceDatabase();
        try {
            // An IOException is logged and rethrown, so the task fails and the form is kept.
            db.create(message);
        } catch (IOException io) {
            PrireRoLog.e(TAG, io.getMessage());
            throw io;
        }
    }

    /**
     * Cancels any running search first, so only the latest token's results reach the adapter. A
     * null or empty token just cancels and starts nothing new.
     */
    public void performSearch(String token) {
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
        }
        if (!Strings.isNullOrEmpty(token)) {

            mView.showProgressBar();
            mCurrentTask = new SearchExecutor(getNavDoc().getDataSource()) {
                @Override
                protected void onDone(List<Map<String, Object>> result) {
                    // Replaces the adapter's full list with the results. It then reruns filtering
                    // on the box's current text to rebuild the visible rows before opening the
                    // dropdown.
                    mRecipientAdapter.clear();
                    for (Map<String, Object> personData : result) {
                        Recipient recipient = new Recipient(personData, getNavDoc().getRenderMappings());
                        mRecipientAdapter.add(recipient);
                    }
                    mRecipientAdapter.notifyDataSetChanged();
                    mView.getViewHolder().getRecipientAutoCompleteView().performFiltering(mView.getViewHolder().getRecipientAutoCompleteView().getText(), KeyEvent.KEYCODE_UNKNOWN);
                    mView.getViewHolder().getRecipientAutoCompleteView().showDropDown();
                    mView.hideProgressBar();
                }
            };
            mCurrentTask.execute(token);
        }
    }

    /**
     * Stores recipients in its own two lists rather than in ArrayAdapter's storage. fullList holds
     * everything loaded. listResult holds the filtered rows that getCount and getItem expose. add
     * and clear are overridden so they only touch these lists. fullList is locked because
     * Filter.performFiltering runs on a worker thread.
     */
    public class RecipientAdapter extends ArrayAdapter<Recipient> implements Filterable {
        private Context mContext;
        private List<Recipient> fullList = new ArrayList<>();
        private List<Recipient> listResult = new ArrayList<>();

        public RecipientAdapter(Context context, int resource) {
            super(context, resource);

            mContext = context;
        }

        @Override
        public void add(Recipient recipient) {
            synchronized (fullList) {
                fullList.add(recipient);
            }
        }

        @Override
        public void clear() {
            synchronized (fullList) {
                fullList.clear();
            }
            // Clearing the visible rows too means no stale entry can be shown or picked before the
            // next filter pass.
            listResult.clear();
        }

        @Override
        public int getCount() {
            return listResult.size();
        }

        @Override
        public Recipient getItem(int position) {
            return listResult.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;

            // In on-demand mode the row at position 0 uses the search header layout. It gets a
            // translated hint and the header theme. All other rows use the plain one-line layout.
            if(getNavDoc().isSearchOnDemand() && position == 0) {
                rowView = inflater.inflate(R.layout.row_autocomplete_search, parent, false);
                TextView text = (TextView) rowView.findViewById(R.id.text);
                text.setText(listResult.get(position).toString());
                TextView hint = (TextView) rowView.findViewById(R.id.hint);
                hint.setText(mTrHelper.find("newmessage_nav.search_on_demand"));
                themeSearchHeader(rowView, hint, text);
            } else {
                rowView = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
                TextView text = (TextView) rowView.findViewById(android.R.id.text1);
                text.setText(listResult.get(position).toString());
            }
            return rowView;
        }

        /**
         * Reads the "list" theme directives. header_view styles the row background, while its
         * title and subtitle styles go to the hint and the entry text.
         */
        public void themeSearchHeader(View rowView, TextView hint, TextView text) {
            JsonNode listDirectives = getNavThemeDirectives().path("list");
            JsonNode headerNode = listDirectives.path("header_view");
            Themer.themeBackgroundView("header_view", rowView, listDirectives);
            Themer.themeTextView("title", hint, headerNode);
            Themer.themeTextView("subtitle", text, headerNode);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    HashMap<String, Recipient> listResultTmp = new HashMap<>();
                    if (constraint != null) {
                        if(getNavDoc().isSearchOnDemand()) {
                            // In on-demand mode the typed text itself is added as an entry, so a
                            // search row is offered even when nothing else matches.
                            Recipient recipient = new Recipient(constraint.toString());
                            listResultTmp.put(recipient.getId(), recipient);
                        }

                        synchronized (fullList) {
                            for (Recipient recipient : fullList) {
                                // Case-insensitive substring test on each recipient's search
                                // string. For example, "ann" matches "Joanna Smith".
                                if (recipient.toString().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                    listResultTmp.put(recipient.getId(), recipient);
                                }
                            }
                        }
                        filterResults.values = listResultTmp;
                        filterResults.count = listResultTmp.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Only a non-empty result replaces listResult. When nothing matches, the
                    // adapter is invalidated and the previous list is not replaced.
                    if (results != null && results.count > 0) {
                        listResult = removeSenderAndSelectedNames((HashMap) results.values);
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        /**
         * Removes the selected ids and the sender's _id from the filtered map, then returns the
         * remaining values. For example, entries a, b, c with a selected and c as the sender leave
         * [b].
         */
        private List<Recipient> removeSenderAndSelectedNames(HashMap recipients) {
            List<String> selectedRecipientIds = mView.getSelectedRecipientIds();
            selectedRecipientIds.add((String) mApp.getActiveEvent().getActivatedPerson().get("_id"));

            for(String recipientId : selectedRecipientIds)  {
                recipients.remove(recipientId);
            }

            return new ArrayList(recipients.values());
        }
    }

    /**
     * Holds one person's data along with the mustache templates taken from the nav document's
     * render mappings under pid, search, token, name and sender. Each getter renders its template
     * against the person data on every call.
     */
    public static class Recipient {
        protected String mIdTemplate;
        protected String mSearchTemplate;
        protected String mTokenTemplate;
        protected String mNameTemplate;
        protected String mSenderTemplate;
        private RenderValues localRenderValues;
        private String cachedSearchString;

        public Recipient(Map<String, Object> personData, Map<String, Object> renderMappings) {
            localRenderValues = new RenderValues(personData);
            mIdTemplate = (String) renderMappings.get("pid");
            mSearchTemplate = (String) renderMappings.get("search");
            mTokenTemplate = (String) renderMappings.get("token");
            mNameTemplate = (String) renderMappings.get("name");
            mSenderTemplate = (String) renderMappings.get("sender");
        }

        // constructor used with search
        public Recipient(String search) {
            // Only the search string is set here, so toString returns the typed text as is. The
            // templates and render values stay null.
            cachedSearchString = search;
        }

        public String getId() {
            return MustacheHelper.execute(mIdTemplate, localRenderValues);
        }

        public String getToken() {
            return MustacheHelper.execute(mTokenTemplate, localRenderValues);
        }

        public String getName() {
            return MustacheHelper.execute(mNameTemplate, localRenderValues);
        }

        public String getSenderName() {
            return MustacheHelper.execute(mSenderTemplate, localRenderValues);
        }

        private String getSearchTarget() {
            return MustacheHelper.execute(mSearchTemplate, localRenderValues);
        }

        @Override
        public String toString() {
            // The search string is rendered once and then reused. Filtering calls toString for
            // every recipient on every keystroke.
            if (cachedSearchString == null) {
                cachedSearchString = getSearchTarget();
            }
            return cachedSearchString;
        }
    }
}
