/*
 * A navigation fragment where the user types and sends a comment on the current nav document,
 * optionally addressed to a chosen replier. onCreate reads the document's comments map into the
 * confirmation type, post method, fp_type and an optional repliers nav document. onCreateView then
 * builds the CommentFragmentView and, when repliers are configured, loads their source,
 * precalculates the rows and fills the replier picker. askQuestion runs a background task that
 * either posts through the node API or writes to the event's device database and flushes upstream
 * replication, and clears the form on success.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.ModelAdapter;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.prirero.android.metadata.UiErrorsCodes;
import com.prirero.android.tasks.PreCalculateFields;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.views.CommentFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommentFragment extends NavFragment<CommentFragmentView> {

    public static final String REPLIER_NAV_NAME = "votecommentreplier_row";
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = CommentFragment.class.getSimpleName();
    /**
     * Handed to the view only in onCreateView, so setParentNavDoc must be called before the view
     * is created to have any effect.
     */
    protected NavDocument mParentNavDoc;
    protected NavDocument mRepliersNavDoc;
    protected CommentFragmentView mView;
    /**
     * Read from the "confirm" entry: "server" or "info" (any case) shows a progress bar while
     * sending, and exactly "info" also shows a snackbar on success.
     */
    protected String mConfirmType;
    /**
     * Only the exact value "api" posts through the node API; any other value, including null,
     * saves the comment to the local device database.
     */
    protected String mPostMethod;
    protected ModelAdapter mRepliersAdapter;
    /**
     * When a comments map exists, this is never empty after onCreate because a missing or empty
     * value falls back to "qna_comment".
     */
    protected String mFpType;

    public CommentFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, boolean retainInstance) {
        // False is passed up for retainInstance whatever value this method received.
        super.onCreate(savedInstanceState, false);

        setOwnToolbar(false);

        // On this early return every comment setting stays null, so a later send takes the
        // local-save path because mPostMethod is not "api".
        if (getNavDoc() == null
                || getNavDoc().getComments() == null) {
            return;
        }

        Map<String, Object> commentsInfo = getNavDoc().getComments();
        mConfirmType = (String) commentsInfo.get("confirm");
        // nullToEmpty lets one check cover both cases: an absent key gives null, then "", then
        // "qna_comment".
        mFpType = Strings.nullToEmpty((String) commentsInfo.get("fp_type"));
        if (mFpType.equals("")) {
            mFpType = "qna_comment";
        }
        mPostMethod = (String) commentsInfo.get("method");

        // Repliers info
        try {
            // Any failed cast or conversion is only logged and leaves mRepliersNavDoc null, which
            // turns off all replier UI in onCreateView.
            ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
            Map<String, Object> repliersInfo = (Map<String, Object>) commentsInfo.get("repliers");
            mRepliersNavDoc = mapper.convertValue(repliersInfo, NavDocument.class);
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Unable to parse repliers feature information");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflateFragmentView(inflater, container, R.layout.fragment_comment);

        // With no nav doc the fragment returns a null view and mView stays unset, so no send
        // button is ever wired.
        View view = null;
        // Do not continue if navDoc == null
        if (getNavDoc() == null) {
            return view;
        }

        mView = new CommentFragmentView(this, getNavDoc(), parentView);
        // The parent doc is set before theming and setup so that both can use it.
        mView.setParentNavDoc(mParentNavDoc);
        mView.themeViews();
        mView.setSendQuestionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askQuestion();
            }
        });
        mView.setupViews();

        // Repliers support
        if (mRepliersNavDoc != null) {

            mView.showReplier();
            mView.setReplierRenderingTemplate(mRepliersNavDoc);

            mRepliersAdapter = new ModelAdapter(getActivity(), mRepliersNavDoc);
            // Loading is asynchronous, so the picker appears only when rows arrive; an empty
            // source leaves the picker untouched.
            mRepliersNavDoc.getSourceLoader().loadSource(new SourceConsumer() {
                @Override
                public void onSourceLoaded(List<Map<String, Object>> repliersData) {
                    if (!repliersData.isEmpty()) {
                        new PreCalculateFields(getNavDoc(), repliersData) {

                            @Override
                            protected void onSuccess(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> pairs) {
                                // Clearing first means a second load replaces the rows instead of
                                // appending duplicates.
                                mRepliersAdapter.clear();
                                mRepliersAdapter.addAll(pairs);
                                mRepliersAdapter.notifyDataSetChanged();

                                if (mView != null) {
                                    mView.setupReplierPicker(mRepliersAdapter);
                                }
                            }
                        }.execute();
                    }
                }
            });
        }

        view = mView.getView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the keyboard on the question field each time the fragment resumes; showKeyboard
        // does nothing when no view was built.
        showKeyboard();
    }

    @Override
    protected void onReloadTriggered() {
        mView.setupViews();
    }

    @Override
    public void onPause() {

        hideKeyboard();
        super.onPause();
    }

    @Override
    public void setTitle() {
        // Intentionally empty
    }

    @Override
    public void setNavMenu() {
        // Intentionally empty
    }

    private void showKeyboard() {
        if (mView != null) {
            DeviceHelper.showKeyboard(getActivity(), mView.getHolder().questionEdit);
        }
    }

    private void hideKeyboard() {
        DeviceHelper.forceHideKeyboard(getActivity());
    }

    public void setParentNavDoc(NavDocument doc) {
        mParentNavDoc = doc;
    }

    /**
     * Nothing is sent, and no task is started, when the view reports that no question has been
     * entered.
     */
    protected void askQuestion() {
        if (!mView.hasQuestion()) {
            return;
        }

        new SimpleTask() {

            @Override
            protected void doInBackground() throws Exception {
                Map<String, Object> messageBody = getMessageBody();
                PrireRoEvent currentEvent = mApp.getActiveEvent();

                if ("api".equals(mPostMethod)) {
                    Response response = PrireRoNode.askQuestion(currentEvent, messageBody);
                    // A response that is not successful becomes an exception, so onError runs and
                    // the typed comment is not cleared.
                    if (!response.isSuccessful()) {
                        throw new Exception("Failed to execute tag cloud entry.");
                    }
                } else {
                    // Only locally saved comments get these type, replication and status fields;
                    // the API path sends the bare body.
                    messageBody.put("fp_type", mFpType);
                    messageBody.put("fp_repl", "unsafe");
                    messageBody.put("status", "sandbox");
                    PrireRoDatabase couch = currentEvent.getDeviceDatabase();
                    // A failed local save is reported in a dialog and rethrown, so the task fails
                    // and the comment is kept.
                    try {
                        couch.create(messageBody);
                    } catch (Exception e) {
                        PrireRoLog.e(TAG, "Unable to save comment to local db", e);
                        ErrorUiNotifier.showDialog(UiErrorsCodes.Comment.SaveFailed, "general.operation_failed");
                        throw e;
                    }
                    // Upstream replication is flushed only after a successful create, because a
                    // failure rethrows before reaching this line.
                    mSmgr.flushReplication(ReplStreamType.UPSTREAM);
                }
            }

            @Override
            protected void onPreExecute() {
                if ("server".equalsIgnoreCase(mConfirmType)
                        || "info".equalsIgnoreCase(mConfirmType)) {
                    mView.showProgressBar();
                }
            }

            @Override
            protected void onError(Throwable t) {
                PrireRoLog.e(TAG, "Unable to send comment", t);
                mView.hideProgressBar();
            }

            @Override
            protected void onSuccess() {
                mView.hideProgressBar();
                // Unlike the progress-bar check, this comparison is case-sensitive.
                if ("info".equals(mConfirmType)) {
                    mView.displaySnackbar("comment_posted", Snackbar.LENGTH_LONG);
                }
                // The form is cleared only here, so a failed send leaves the text and replier
                // selection in place for a retry.
                mView.clearComment();

                mView.clearReplier();
            }

            // Runs inside doInBackground, so it reads the view's current state at send time.
            private Map<String, Object> getMessageBody() {
                Map<String, Object> messageBody = new LinkedHashMap<>();
                messageBody.put("fp_owner", mApp.getActiveEvent().getActivatedPerson().get("_id"));
                messageBody.put("interactivesessionid", getNavDoc().getId());
                messageBody.put("is_anonymous", mView.getAnonymousStatus());
                messageBody.put("comment", mView.getQuestion());
                // Whole seconds since the epoch, truncated; for example, 5999 ms becomes 5.
                messageBody.put("timestamp_created", (int) (System.currentTimeMillis() / 1000));

                // The replier entry is added only when one is chosen; otherwise the body has no
                // "replier" key.
                if (mView.isReplierChosen()) {
                    Map<String, Object> replier = new LinkedHashMap<>();
                    replier.put("label", mView.getReplierLabel());
                    replier.put("pid", mView.getReplierPid());
                    messageBody.put("replier", replier);
                }

                return messageBody;
            }
        }.execute();
    }
}
