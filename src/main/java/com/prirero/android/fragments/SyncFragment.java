/*
 * Drives an event from an activation code or a stored event to its first screen. It works as a
 * chain of asynchronous steps, each started from the previous step's success callback. A code runs
 * lookUpNode, then activateCode (repeated through askBlockers when blockers come back), then
 * activateEvent; a stored event starts at activateEvent. A first load continues with
 * loadKickbacks, replicate and indexViews, while an already loaded event wakes the services and
 * goes straight to loadConfig. openStartScreen ends the chain, and a failing step goes to
 * onSyncFailed.
 */
package com.prirero.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dto.BlockersInfo;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.listeners.NotificationServiceCallBack;
import com.prirero.android.listeners.ReplicationServicesCallBack;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.services.ChangesFeed;
import com.prirero.android.tasks.ActivateByCodeTask;
import com.prirero.android.tasks.ActivateEventTask;
import com.prirero.android.tasks.BackEndTask;
import com.prirero.android.tasks.IndexAllViewsTask;
import com.prirero.android.tasks.LoadKickbackTask;
import com.prirero.android.ui.views.SyncFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Activation and loading screen: activates a code (directory lookup, node activation, blockers)
 * or a stored event, loads a new event's kickbacks, replicates and indexes it, loads its config,
 * then replaces itself with the event's home and menu navs.
 */
public class SyncFragment extends CoreFragment {

    /**
     * Key of the replication status listener, so the same listener can be removed on finish, on
     * error and in onDestroy.
     */
    protected static final String LISTENER_ID = "sync";

    protected SyncFragmentView mView;
    protected PrireRoEvent mEvent;
    protected String mActCode;
    protected boolean mFromLogin;
    /**
     * Guards against starting the chain a second time when onActivityCreated runs again for the
     * same instance.
     */
    protected boolean mStarted;
    /**
     * Set by onBlockersReceived during activateCode and read by askBlockers; cleared at the start
     * of each attempt.
     */
    protected BlockersInfo mBlockers;
    protected NavDocument mHomeDoc;
    protected NavDocument mStartDoc;
    /**
     * Filled by loadConfig in reverse of the event's before-start ids; openStartScreen adds them
     * in this order.
     */
    protected List<NavDocument> mBeforeStartDocs = new ArrayList<>();

    /**
     * Used for an event that is already stored, so activation skips the directory lookup.
     */
    public static void startSyncFragmentWithPendingEvent(PrireRoEvent event) {
        SyncFragment frg = new SyncFragment();
        frg.mEvent = event;
        show(frg);
    }

    /**
     * fromLogin: the code was scanned on the login screen, so a failure returns there.
     */
    public static void startSyncFragmentWithActCode(String actcode, boolean fromLogin) {
        SyncFragment frg = new SyncFragment();
        frg.mActCode = actcode;
        frg.mFromLogin = fromLogin;
        show(frg);
    }

    /**
     * Empties the back stack and puts the sync screen in place of the fullscreen content and of
     * any home, menu or older sync fragment.
     */
    protected static void show(final SyncFragment frg) {
        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager fm) {
                // The back stack is emptied first so a back press cannot bring an earlier screen
                // over the sync screen.
                FragmentHelper.clearFragmentsBackStack(fm);
                FragmentTransaction t = fm.beginTransaction();
                // These tags cover the home and menu navs added by openStartScreen and any earlier
                // sync screen.
                for (String tag : new String[]{"home", "spotman", "sync"}) {
                    Fragment f = fm.findFragmentByTag(tag);
                    if (f != null) t.remove(f);
                }
                Fragment f = fm.findFragmentById(R.id.fullscreen_container);
                if (f != null) t.remove(f);
                // commitAllowingStateLoss lets the swap happen even after the activity saved its
                // state. The "sync" tag lets a later show remove this screen.
                t.add(R.id.fullscreen_container, frg, "sync").commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwnToolbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_sync);
        mView = new SyncFragmentView(this, view);
        mView.showProgressBar();
        return mView.getView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!mStarted) {
            mStarted = true;
            // mActCode set means the path starts with the directory lookup; otherwise mEvent came
            // from startSyncFragmentWithPendingEvent.
            if (mActCode != null) lookUpNode(); else activateEvent(mEvent);
        }
    }

    @Override
    public void onDestroy() {
        mView.destroyView();
        // The status object can be null when the services never connected. Removing the listener
        // stops replication callbacks from reaching a destroyed view.
        if (mSmgr.getReplicatorsStatus() != null) mSmgr.getReplicatorsStatus().removeListener(LISTENER_ID);
        super.onDestroy();
    }

    @Override
    public void setNavMenu() {
        // The sync screen runs without the action bar.
        if (getActionBar() != null) getActionBar().hide();
    }

    /**
     * Asks the directory service which node serves the code's event (keyed by its 3-letter
     * shortcode).
     */
    protected void lookUpNode() {
        new SyncTask<String, NodeInfo>() {
            @Override
            protected NodeInfo doInBackground(String... params) throws Exception {
                String code = params[0];
                // The lookup key is three characters long, so a shorter code fails with 1100
                // before any request is made.
                if (code.length() < 3) throw new BackEndException(1100, "instantiation.invalid_activation_code");
                Response response;
                try {
                    // Only the prefix goes into the URL; for example, "ABC12345" asks for
                    // "/shortcode/ABC", and the full code is attached to the NodeInfo below.
                    response = new RemoteUrlLoader(DirectoryService.getDsUrl() + "/shortcode/" + code.substring(0, 3)).get();
                } catch (IOException e) {
                    throw new BackEndException(1112, "instantiation.activation_connectivity_problem", e);
                }
                // A 404 means the shortcode is unknown and is shown as an invalid code (1118). Any
                // other non-2xx status asks for assistance (1110).
                if (response.code() == 404) throw new BackEndException(1118, "instantiation.invalid_activation_code");
                if (!response.isSuccessful()) throw new BackEndException(1110, "instantiation.activation_assistance");
                NodeInfo nodeInfo;
                try {
                    nodeInfo = ObjectMapperFactory.getObjectMapper().readValue(response.body().string(), NodeInfo.class);
                } catch (IOException e) {
                    throw new BackEndException(1103, "instantiation.activation_assistance", e);
                }
                // The node learns which event to activate from the full code, not the three-letter
                // prefix.
                nodeInfo.setActivationCode(code);
                return nodeInfo;
            }

            @Override
            protected void onSuccess(NodeInfo nodeInfo) {
                // Failures of this task reach onSyncFailed through SyncTask, so only success needs
                // handling here.
                activateCode(nodeInfo);
            }
        }.execute(mActCode);
    }

    protected void activateCode(final NodeInfo nodeInfo) {
        // Cleared so blockers from an earlier attempt are never shown for this one.
        mBlockers = null;
        new ActivateByCodeTask() {
            @Override
            protected void onBlockersReceived(BlockersInfo blockers) {
                mBlockers = blockers;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                mView.setProgress(values[0]);
            }

            @Override
            protected void onSuccess(PrireRoEvent event) {
                // A null event sends the flow to askBlockers, which reads the mBlockers recorded
                // by onBlockersReceived.
                if (event != null) activateEvent(event); else askBlockers(nodeInfo);
            }

            @Override
            protected void onServiceError(BackEndException error) {
                super.onServiceError(error);
                onSyncFailed();
            }

            @Override
            protected void onWorkflowError(Throwable error) {
                super.onWorkflowError(error);
                onSyncFailed();
            }
        }.execute(nodeInfo);
    }

    /**
     * Shows what the node asks the user to agree to; agreeing activates again with the blockers
     * agreed.
     */
    protected void askBlockers(final NodeInfo nodeInfo) {
        StringBuilder text = new StringBuilder();
        // Each blocker becomes its title and text separated by a blank line; the trailing blank
        // lines are trimmed below.
        for (Map<String, Object> blocker : mBlockers.getBlockers()) {
            text.append(CouchTyper.toString(blocker.get("title"))).append("\n").append(CouchTyper.toString(blocker.get("text"))).append("\n\n");
        }
        // The dialog cannot be dismissed without a button, so the chain always continues or fails.
        new AlertDialog.Builder(getActivity())
                .setMessage(text.toString().trim())
                .setCancelable(false)
                .setPositiveButton(mTrHelper.findBundled("general.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set on the same NodeInfo, and the whole activation runs
                        // again with it.
                        nodeInfo.setBlockersAgreed(true);
                        activateCode(nodeInfo);
                    }
                })
                .setNegativeButton(mTrHelper.findBundled("general.cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSyncFailed();
                    }
                })
                .show();
    }

    protected void activateEvent(PrireRoEvent event) {
        mEvent = event;
        new ActivateEventTask() {
            @Override
            protected void onSuccess(Void success) {
                super.onSuccess(success);
                // Global render mappings are added only after the event is activated.
                RenderValues.addGlobalMappings();
                mView.startSponsors();
                // loadConfig sets this flag and saves it in the me document. An event that was
                // fully loaded before skips kickbacks, replication and indexing, and only wakes
                // the services.
                if (mEvent.isInitialLoadCompleted()) {
                    mSmgr.wakeup();
                    loadConfig();
                } else {
                    loadKickbacks();
                }
            }

            @Override
            protected void onServiceError(BackEndException error) {
                super.onServiceError(error);
                onSyncFailed();
            }

            @Override
            protected void onWorkflowError(Throwable error) {
                super.onWorkflowError(error);
                onSyncFailed();
            }
        }.execute(event);
    }

    protected void loadKickbacks() {
        new LoadKickbackTask() {
            @Override
            protected void onSuccess(Void result) {
                replicate();
            }

            @Override
            protected void onServiceError(BackEndException error) {
                super.onServiceError(error);
                onSyncFailed();
            }

            @Override
            protected void onWorkflowError(Throwable error) {
                super.onWorkflowError(error);
                onSyncFailed();
            }
        }.execute();
    }

    /**
     * Starts the services (replication needs the replsettings kickback) and follows the first
     * replication, which fills 0-80 of the bar.
     */
    protected void replicate() {
        // Replication callbacks can arrive off the main thread, so each view update or next step
        // is posted to the main looper.
        final Handler ui = new Handler(Looper.getMainLooper());
        // Stays true through indexing and is cleared in loadConfig's onSuccess.
        mSmgr.setNewEventReplicating(true);
        mSmgr.addServiceConnectedCallBack(new ReplicationServicesCallBack() {
            @Override
            public void onServiceConnected() {
                // The status object comes from the connected service, so the listener can only be
                // added inside this callback.
                mSmgr.getReplicatorsStatus().addListener(LISTENER_ID, new ReplicatorsStatusListener() {
                    @Override
                    public void onProgressChanged(final int replicatedDocs, final int totalDocs) {
                        // Skipping totalDocs 0 avoids a division by zero. Multiplying before
                        // dividing keeps the integer result: 150 of 600 docs gives 80 * 150 / 600
                        // = 20.
                        if (totalDocs > 0) ui.post(new Runnable() {
                            @Override
                            public void run() {
                                mView.setProgress(80 * replicatedDocs / totalDocs);
                            }
                        });
                    }

                    @Override
                    public void onAllReplicationsFinished() {
                        // The listener is removed first so later status events cannot start
                        // indexing twice.
                        mSmgr.getReplicatorsStatus().removeListener(LISTENER_ID);
                        ui.post(new Runnable() {
                            @Override
                            public void run() {
                                indexViews();
                            }
                        });
                    }

                    @Override
                    public void onPersistentReplicationError(Throwable error, ReplStreamType type) {
                        mSmgr.getReplicatorsStatus().removeListener(LISTENER_ID);
                        ui.post(new Runnable() {
                            @Override
                            public void run() {
                                ErrorUiNotifier.showDialog(1602, "instantiation.activation_connectivity_problem");
                                onSyncFailed();
                            }
                        });
                    }
                });
            }
        });
        // Called after both registrations, so a connection made by waking the services finds the
        // callback and listener in place.
        mSmgr.wakeup();
    }

    protected void indexViews() {
        new IndexAllViewsTask() {
            @Override
            protected void onProgressUpdate(Integer... values) {
                // The bar takes the third value of each indexing progress update.
                mView.setProgress(values[2]);
            }

            @Override
            protected void onSuccess(Void result) {
                loadConfig();
            }

            @Override
            protected void onError(Throwable t) {
                super.onError(t);
                onSyncFailed();
            }
        }.execute();
    }

    /**
     * Reads config, translations, menu nav, activated person, settings, app scripts, person
     * extensions, theme and the navs to open from the event database, then marks the initial load
     * completed.
     */
    protected void loadConfig() {
        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                PrireRoDatabase db = mEvent.getDeviceDatabase();
                // All of these are read from the event's device database by fixed ids, except the
                // person, whose id comes from the event.
                mEvent.setConfigDoc(db.get(ConfigDocument.class, "config"));
                mEvent.setTranslationDocument(db.get(Map.class, "i18n"));
                mEvent.setSpotManDoc(db.get(NavDocument.class, "nav_spotman"));
                mEvent.setActivatedPerson(db.get(Map.class, mEvent.getPersonId()));
                // Settings and activated-person extensions are loaded only when the manifest
                // declares their context.
                if (mEvent.getManifest().getContextSettings() != null) ChangesFeed.loadSettings(db.get(Map.class, "settings"));
                if (AppScripts.appScriptsEnabled()) AppScripts.getInstance().setSources(db.get(Map.class, "appscripts"));
                if (mEvent.getManifest().getContextActivatedPersonExtensions() != null) ChangesFeed.loadActivatedPersonExtensions(db.get(Map.class, "activatedperson_extensions"));
                mThemeHelper.loadEventTheme(new EventTheme(db.get(JsonNode.class, "theme"), false));
                // Uses "nav_home" when the manifest has a home-blocks config, otherwise
                // "nav_home1".
                mHomeDoc = db.get(NavDocument.class, mEvent.getManifest().getHomeBlocksConfig() != null ? "nav_home" : "nav_home1");
                if (mEvent.getStartWith() != null) mStartDoc = db.get(NavDocument.class, mEvent.getStartWith());
                if (mEvent.getBeforeStarts() != null && !mEvent.isBeforeStartExecuted()) {
                    // Inserting at index 0 reverses the order: ids [a, b, c] are stored as [c, b,
                    // a]. openStartScreen adds them in that order, so a ends up on top.
                    for (String id : mEvent.getBeforeStarts()) mBeforeStartDocs.add(0, db.get(NavDocument.class, id));
                }
                // Set only after every read above has succeeded. An exception earlier leaves it
                // false, so the next activation repeats the full load.
                mEvent.setInitialLoadCompleted(true);
                MeDocument me = MeDocument.getMeDocument();
                me.putEvent(mEvent);
                me.saveMeDocument();
            }

            @Override
            protected void onSuccess() {
                mSmgr.setNewEventReplicating(false);
                // The config document reaches the notification service once it connects.
                mSmgr.addServiceConnectedCallBack(new NotificationServiceCallBack() {
                    @Override
                    public void onServiceConnected() {
                        mSmgr.loadConfigDocument(mEvent.getConfigDoc());
                    }
                });
                mSmgr.startChangesFeed();
                // A theme-update broadcast lets listening views restyle with the theme loaded
                // above.
                LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION"));
                openStartScreen();
            }

            @Override
            protected void onError(Throwable t) {
                super.onError(t);
                ErrorUiNotifier.showDialog(1184, "general.startup_failed");
                onSyncFailed();
            }
        }.execute();
    }

    /**
     * Replaces this screen with the home and menu navs, then opens the start nav and, above it,
     * the before-start navs (the first one on top).
     */
    protected void openStartScreen() {
        // If the fragment is no longer attached, nothing is replaced, although the config has
        // already been saved.
        if (!isAdded()) return;
        FragmentManager fm = getFragmentManager();
        // The removal and both nav additions go in one transaction under the "home" and "spotman"
        // tags that show removes later.
        fm.beginTransaction()
                .remove(this)
                .add(R.id.home_container, NavFragment.createNavFragment(mHomeDoc, false, false), "home")
                .add(R.id.menu_container, NavFragment.createNavFragment(mEvent.getSpotManDoc(), false, false), "spotman")
                .commitAllowingStateLoss();
        if (mStartDoc != null) {
            // The fullscreen flag applies only in dual-pane mode.
            FragmentHelper.addTopFragment(NavFragment.createNavFragment(mStartDoc), mStartDoc.getId(),
                    mApp.isDualPanes() && mStartDoc.isFullscreen(), getActivity());
        }
        // Each before-start nav gets its own back-stack entry named by its id, so back removes
        // them one at a time.
        for (NavDocument doc : mBeforeStartDocs) {
            fm.beginTransaction()
                    .add(R.id.fullscreen_container, NavFragment.createNavFragment(doc, true, false), doc.getId())
                    .addToBackStack(doc.getId())
                    .commitAllowingStateLoss();
        }
        getPrireRoActivity().themeViews();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Stops the services of a half-loaded event and shows the login screen, or the events list
     * when there are events or accounts and the code did not come from the login screen.
     */
    protected void onSyncFailed() {
        // Services are put to sleep and the active event cleared even when the fragment is
        // detached; only the screen change depends on isAdded.
        mSmgr.sleep();
        mApp.setActiveEvent(null);
        if (!isAdded()) return;
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().remove(this).commitAllowingStateLoss();
        MeDocument me = MeDocument.getCachedMeDocument();
        // A code from the login screen always returns there. Otherwise the events list is shown if
        // the cached me document has events or accounts.
        if (!mFromLogin && me != null && me.hasEventsOrAccounts()) {
            FragmentHelper.displayEventListFragment(fm);
        } else {
            FragmentHelper.displayLoginFragment(fm);
        }
    }

    /**
     * Back-end task whose failures (after the usual dialog and report) end the sync.
     */
    protected abstract class SyncTask<P, R> extends BackEndTask<P, Integer, R> {
        @Override
        protected void onServiceError(BackEndException error) {
            super.onServiceError(error);
            onSyncFailed();
        }

        @Override
        protected void onWorkflowError(Throwable error) {
            super.onWorkflowError(error);
            onSyncFailed();
        }
    }
}
