/*
 * Shows a chat-style list of conversation messages for the nav document and keeps it current.
 * onCreate builds the adapter; onCreateView attaches it and, if it is empty, loads the source
 * behind a progress bar. displayPosts keeps only conversationmessage records, marks the rows where
 * the sender changes so they show a photo, swaps the whole list on the UI thread and scrolls to
 * the end. The app-reload receiver forwards events: a notify reloads the full list, while a
 * changed mail document is inserted alone at its timestamp position, unless its _id is already
 * listed.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.ConversationAdapter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.prirero.android.metadata.UiErrorsCodes;
import com.prirero.android.ui.views.ConversationFragmentView;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationNavFragment extends NavFragment<ConversationFragmentView> {
    protected static final String TAG = ConversationNavFragment.class.getSimpleName();

    /**
     * Created in onCreate rather than onCreateView, so its items survive view recreation.
     */
    protected ConversationAdapter mAdapter;
    protected ConversationFragmentView mView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mView is assigned in onCreateView, which runs before this callback, so it is set by now.
        mView.setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new ConversationAdapter(getNavDoc());
    }

    @Override
    public void onStop() {
        DeviceHelper.hideKeyboard(getActivity(), getView());
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflateFragmentView(inflater, container, R.layout.fragment_conversation_nav);
        mView = new ConversationFragmentView(this, getNavDoc(), parentView);
        mView.setAdapter(mAdapter);

        // A recreated view whose adapter already holds items skips the reload and the progress
        // bar.
        if (mAdapter.getItemCount() == 0) {
            mView.showProgressBar();
            getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
                @Override
                public void onSourceLoaded(List<Map<String, Object>> postSources) {
                    displayPosts(postSources);
                    mView.hideProgressBar();
                }
            });
        }

        return mView.getView();
    }

    @Override
    protected void onReloadTriggered() {
        // Intentionally empty
    }

    @NonNull
    @Override
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        return new AppReloadReceiver() {
            @Override
            protected void onNotify() {
                ConversationNavFragment.this.onNotify();
            }

            @Override
            protected void onDocumentChanged(HashMap<String, Object> changedDoc) {
                ConversationNavFragment.this.onDocumentChanged(changedDoc);
            }
        };
    }

    public void onDocumentChanged(HashMap<String, Object> changedDoc) {
        // Only documents whose fp_type is "mail" are handled; all others, and null, are ignored.
        if (changedDoc != null &&
                changedDoc.get("fp_type") != null &&
                changedDoc.get("fp_type").equals("mail")) {
            changedDoc.put("status", "unread");
            changedDoc.put("display_photo", true);
            getPrireRoActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Walks backward from the last item to find the insert position: it stops at
                    // the first older message, or returns if the same _id is already listed. A
                    // message older than all goes to position 0.
                    int lastPosition = mAdapter.getItemCount();
                    // Example: stored timestamps [10, 20, 30] and a new message at 25 give a count
                    // of 3; 30 is not older, so the position drops to 2; 20 is older, so the
                    // message is inserted at 2.
                    for (int i = 1; i <= mAdapter.getItemCount(); i++) {
                        Pair<ConversationAdapter.ConversationRowInfo, RenderValues> previousMessage = mAdapter.getItem(mAdapter.getItemCount() - i);
                        if (changedDoc.get("_id").equals(previousMessage.second.get("_id"))) {
                            return;
                        } else if (CouchTyper.toInt(previousMessage.second.get("timestamp")) < CouchTyper.toInt(changedDoc.get("timestamp"))) {
                            // The photo is shown only when the sender differs from the owner of
                            // the message it follows.
                            changedDoc.put("display_photo", !previousMessage.first.fpOwner.equals(changedDoc.get("fp_owner")));
                            break;
                        }
                        lastPosition--;
                    }
                    RenderValues rv = new RenderValues(changedDoc);
                    // A fresh adapter is created here only to precalculate the row info for the
                    // new message.
                    mAdapter.addItem(lastPosition, new Pair<>(new ConversationAdapter(getNavDoc()).preCalculateRow(rv), rv));
                    // Scrolls so the inserted message is visible.
                    mView.getViewHolder().getRecyclerView().smoothScrollToPosition(lastPosition);
                }
            });
        }
    }

    protected void onNotify() {
        reloadPostsList();
    }

    protected void displayPosts(List<Map<String, Object>> postSources) {
        final List<Pair<ConversationAdapter.ConversationRowInfo, RenderValues>> displayList = new ArrayList<>();
        // Starting from "" means the first valid post with a non-empty owner counts as a new
        // sender and shows a photo.
        String previousPostSender = "";
        for (Map<String, Object> postSource : postSources) {
            // Do not feed invalid posts to the conversation renderer
            if (postSource.get("fp_owner") == null || postSource.get("type") == null || !postSource.get("type").equals("conversationmessage")) {
                continue;
            }

            // The owner is cast to String, so a non-string fp_owner would throw here.
            String postSender = (String) postSource.get("fp_owner");
            // Example: owners A, A, B, A give photo flags true, false, true, true.
            boolean newSender = !previousPostSender.equals(postSender);
            if (newSender) {
                previousPostSender = postSender;
            }

            RenderValues rv = new RenderValues();
            rv.putAll(postSource);
            rv.put("display_photo", newSender);

            displayList.add(new Pair<>(new ConversationAdapter(getNavDoc()).preCalculateRow(rv), rv));
        }

        // The built list replaces the adapter contents in one step on the UI thread.
        getPrireRoActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.setList(displayList);
                // An empty list has no last position to scroll to.
                if (mAdapter.getItemCount() > 0) {
                    mView.getViewHolder().getRecyclerView().smoothScrollToPosition(mAdapter.getItemCount() - 1);
                }
            }
        });
    }

    /**
     * Unlike the first load, a reload shows no progress bar, but a failed load shows an error
     * dialog.
     */
    public void reloadPostsList() {
        getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> postSources) {
                displayPosts(postSources);
            }

            @Override
            protected void onError() {
                // The base error handling still runs before the dialog is shown.
                super.onError();
                ErrorUiNotifier.showDialog(UiErrorsCodes.Conversation.FetchNewMessageFailed, "conversation_nav.load_messages_failed");
            }
        });
    }

    @Override
    public void setNavMenu() {
        // Intentionally empty
    }
}
