/*
 * Shows replication status and locally stored notifications for the active event. onCreate builds
 * the notification adapter, starts loading notifications and, when a replicators status exists,
 * registers a listener under the key "diagnostic"; onCreateView builds the DiagnosticFragmentView
 * and gives it the adapter; onActivityCreated sets up the view and fills one section per
 * replicator. Status changes are posted to the main looper before they touch the view, onResume
 * refreshes the node section, and onDestroy removes the listener.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.couchbase.lite.replicator.Replication;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.NotificationAdapter;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.ui.views.DiagnosticFragmentView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DiagnosticsFragment extends CoreFragment {

    /**
     * Both fields hide CoreFragment's fields of the same names; code in this class reads these
     * instead.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected ServiceManager mSmgr = ServiceManager.getInstance();

    protected DiagnosticFragmentView mView;
    protected NotificationAdapter mNotificationAdapter;
    /**
     * Main-looper handler used to move replication callbacks onto the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mView was set in onCreateView, which runs before onActivityCreated.
        mView.setupViews();

        // One section per stream type, each given the current replication settings.
        for(Map.Entry<ReplStreamType, Replication> item : mSmgr.getReplicators().entrySet()) {
            mView.updateReplicationSection(item.getKey(), item.getValue(), mSmgr.getReplicationSettings());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, so the view can be handed the adapter when it is
        // built.
        mNotificationAdapter = new NotificationAdapter(getActivity());
        loadLocalNotifications();

        if(mSmgr.getReplicatorsStatus() != null) {
            ReplicatorsStatusListener listener = new ReplicatorsStatusListener() {
                @Override
                public void onSingleReplicationStatusChanged(final ReplStreamType type, final Replication replication) {
                    // Posted to the main looper so the view is updated on the UI thread whichever
                    // thread reports the change.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mView.updateReplicationSection(type, replication, mSmgr.getReplicationSettings());
                        }
                    });
                }
            };

            // The key must match the one removed in onDestroy.
            mSmgr.getReplicatorsStatus().addListener("diagnostic", listener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diagnostic, container, false);
        mView = new DiagnosticFragmentView(this, null, view);
        mView.setNotificationAdapter(mNotificationAdapter);

        return mView.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The node section is refreshed on every resume.
        mView.displayNodeSection();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed after super.onDestroy, which has already told any CoreFragmentListener.
        if(mSmgr.getReplicatorsStatus() != null)
            mSmgr.getReplicatorsStatus().removeListener("diagnostic");
    }

    @Override
    public void setNavMenu() {
        // Only makes the action bar visible; no menu items are added.
        if(!getActionBar().isShowing())
            getActionBar().show();
    }

    public void loadLocalNotifications() {
        // Nothing loads when there is no active event or config document, or local notifications
        // are off.
        PrireRoEvent activeEvent = mApp.getActiveEvent();
        if (activeEvent != null) {
            ConfigDocument configDoc = activeEvent.getConfigDoc();
            if (configDoc != null && configDoc.isLocalNotificationsEnabled()) {
                configDoc.getLocalNotificationsSourceLoader().loadSource(new SourceConsumer() {
                    @Override
                    public void onSourceLoaded(List<Map<String, Object>> items) {
                        // Clearing first makes each load replace the list rather than append; each
                        // raw item may expand into several notifications, after which the list
                        // height is recalculated.
                        mNotificationAdapter.clear();
                        for (Map<String, Object> oldSchoolNotification : items) {
                            List<Map<String, Object>> notifications = getNotifications(oldSchoolNotification);
                            mNotificationAdapter.addAll(notifications);
                        }
                        mView.updateNotificationsHeight();
                    }
                });
            }
        }
    }

    /**
     * Returns the notifications nested under the local notification key,
     * or the item itself as a single notification.
     */
    public List<Map<String, Object>> getNotifications(Map<String, Object> rawNotification) {
        // An item holding a list under the local notification key, such as two entries a and b,
        // yields [a, b]; an item without the key yields a one-element list of itself, which cannot
        // be modified.
        String localNotificationKey = PrireRoApi.FpType.LocalNotification.fpType;
        List notifications;
        if (rawNotification.containsKey(localNotificationKey)) {
            notifications = CouchTyper.toList(rawNotification.get(localNotificationKey));
        }
        else {
            notifications = Collections.singletonList(rawNotification);
        }
        return notifications;
    }

}
