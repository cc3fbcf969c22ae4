/*
 * Drives a diagnostics screen. It binds a holder of rows, switches and a notification list, then
 * wires handlers that flush replication streams, the WebView pool and the device status document,
 * re-query the directory service, toggle log and HTTP server settings and set a custom directory
 * URL. Switch states are restored from default SharedPreferences in the holder's constructor
 * before setupViews attaches listeners, so restoring them starts nothing, while later toggles
 * write the same keys back. Node and replication rows are refreshed from outside through
 * displayNodeSection and updateReplicationSection, and updateNodeSection fetches node data on a
 * SimpleTask before filling labels. Every click handler goes on a label's parent row through
 * setParentClickListener.
 */
package com.prirero.android.ui.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.couchbase.lite.Manager;
import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.NotificationAdapter;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.exceptions.FindUserException;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.DiagnosticsFragment;
import com.prirero.android.functions.OpenEventsListFunction;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.ListViewHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.DeviceStatus;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.ReplSettings;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.services.NotificationService;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.tasks.DirectoryServiceTask;
import com.prirero.android.ui.elements.DsOverrideDialog;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.WebViewPool;
import com.squareup.okhttp.Response;

import java.util.Map;

/**
 * Keeps one DiagnosticsViewHolder for its lifetime, and every handler reaches its views through
 * it.
 */
public class DiagnosticFragmentView extends CoreFragmentView {
    /**
     * Static, so it is fetched once when the class loads and shared by every instance; the
     * preference reads here use it as their Context.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected ServiceManager mSmgr = ServiceManager.getInstance();
    private DiagnosticsViewHolder mHolder;

    public DiagnosticFragmentView(CoreFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        // The holder is built here, so its preference-restored switch states are set while no
        // listener is attached yet.
        mHolder = new DiagnosticsViewHolder(view);
    }

    @Override
    public DiagnosticsViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        // getActivity returns null once a fragment is detached, and popping the back stack
        // immediately can detach this one, so the activity is read before the pop.
        setParentClickListener(mHolder.eventsList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //the activity, read while the diagnostics panel is still attached
                Activity activity = getFragment().getActivity();
                //remove the diagnostics panel from the stack first
                getFragmentManager().popBackStackImmediate();
                //then open the events list
                (new OpenEventsListFunction()).execute(getFragment(),
                        activity);

            }
        });

        /* Downstream replications are hidden when RCouch sync is enabled for the active event,
            otherwise the sync stream is hidden */
        if (mApp.getActiveEvent() != null && mApp.getActiveEvent().isRcouchSyncEnabled()) {
            ((View) mHolder.replicationGlobal.getParent()).setVisibility(View.GONE);
            ((View) mHolder.replicationPersonal.getParent()).setVisibility(View.GONE);
        } else {
            ((View) mHolder.replicationSyncStream.getParent()).setVisibility(View.GONE);
        }

        setParentClickListener(mHolder.replicationGlobal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayShortToast("Flushing Global");
            }
        });

        // Placed on the same parent row as the listener just above; a view holds a single click
        // listener, so this one, which also flushes the GLOBAL stream, is the one kept.
        setParentClickListener(mHolder.replicationGlobal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayShortToast("Flushing Global");
                mSmgr.flushReplication(ReplStreamType.GLOBAL);
            }
        });

        // Each stream row flushes only its own ReplStreamType through ServiceManager; a row hidden
        // with GONE in the block above takes no taps.
        setParentClickListener(mHolder.replicationPersonal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayShortToast("Flushing Personal");
                mSmgr.flushReplication(ReplStreamType.PERSONAL);
            }
        });

        setParentClickListener(mHolder.replicationUpstream, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayShortToast("Flushing Upstream");
                mSmgr.flushReplication(ReplStreamType.UPSTREAM);
            }
        });

        setParentClickListener(mHolder.replicationOnDemand, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayShortToast("Flushing OnDemand");
                mSmgr.flushReplication(ReplStreamType.ON_DEMAND);
            }
        });

        setParentClickListener(mHolder.replicationSyncStream, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayShortToast("Flushing Sync Stream");
                mSmgr.flushReplication(ReplStreamType.SYNCSTREAM);
            }
        });

        /**
         * Forces flush of All replications.
         */
        setParentClickListener(mHolder.flushreplications, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the per-stream rows, this flushes every stream in one ServiceManager
                // call, with the boolean argument always true.
                displayShortToast("Flushing All Replications...");
                final boolean createNewCorrrespondingRepl = true;
                mSmgr.flushReplications(createNewCorrrespondingRepl);
            }
        });

        setParentClickListener(mHolder.flushwebviews, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayShortToast("Flushing WebView Pool...");
                WebViewPool.getInstance().flush();
            }
        });

        setParentClickListener(mHolder.deviceStatus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayShortToast("Creating new DeviceStatus document...");
                DeviceStatus.updateDeviceStatusDocument();
            }
        });

        setParentClickListener(mHolder.nodeUrl, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayShortToast("Re-querying Directory Service...");
                (new DirectoryServiceTask() {
                    @Override
                    protected void onSuccess() {
                        updateNodeSection();
                    }
                }).execute();
            }
        });

        // Build metadata labels are set once here and are not refreshed while the view lives.
        mHolder.appVersion.setText(AppHelper.getAppVersion());
        mHolder.appBranch.setText(mApp.getAppBranch());
        mHolder.appCommit.setText(mApp.getAppCommit());
        mHolder.appBranding.setText(mApp.getAppBranding());
        mHolder.appBuildDate.setText(mApp.getAppBuildDate());
        mHolder.appIdentifier.setText(mApp.getPackageName());

        // The dev-app reload button is hidden, and no click handler is attached to it.
        mHolder.reloadLatestDevApp.setVisibility(View.GONE);
        // Fetched once and captured by both notification handlers below, so they act on this same
        // service instance.
        ServiceManager serviceManager = ServiceManager.getInstance();
        NotificationService notificationService = serviceManager.getNotificationService();

        setParentClickListener(mHolder.findCrittercismUser, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking raises FindUserException with a fixed message from the click callback,
                // and does no other work.
                throw new FindUserException("New Test error");
            }
        });

        setParentClickListener(mHolder.reloadNotices, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayToast("Reloading local notifications ...");
                // The service reload runs before the fragment's loadLocalNotifications; the cast
                // needs getFragment to be a DiagnosticsFragment, otherwise it throws
                // ClassCastException.
                notificationService.reloadLocalNotifications();
                ((DiagnosticsFragment) getFragment()).loadLocalNotifications();
            }
        });

        mHolder.notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items from the list's adapter are treated as maps; the unchecked cast is not
                // verified here, so a wrong item type only fails where the map is read.
                @SuppressWarnings("unchecked") Map<String, Object> notification = (Map<String, Object>) parent.getItemAtPosition(position);
                notificationService.processNotification(notification);
            }
        });

        mHolder.appLogsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                try {
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so loadLogsPrefs runs after the new value is set; any exception is
                    // only logged and the switch keeps its new position.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("appLogs", isChecked);
                    editor.apply();

                    PrireRoLog.loadLogsPrefs();
                } catch (Exception ex) {
                    PrireRoLog.e(TAG, "Unable to get shared preferences", ex);
                }
            }
        });

        mHolder.dbLogsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Same flow as the app-log switch, but under the dbLogs key.
                    editor.putBoolean("dbLogs", isChecked);
                    editor.apply();

                    PrireRoLog.loadLogsPrefs();
                } catch (Exception ex) {
                    PrireRoLog.e(TAG, "Unable to get shared preferences", ex);
                }
            }
        });

        mHolder.httpServerBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Starts or stops the server through the application, then refreshes the address
                // label with the same flag.
                mApp.startHttpServer(isChecked);
                updateHttpServerInfo(isChecked);
            }
        });

        mHolder.dsOverrideSwicth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The editor is kept so the dialog callback below can write through it after the
                // user confirms.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());
                final SharedPreferences.Editor editor = prefs.edit();

                // Switching off writes only the flag and clears the live URL and label;
                // ds_override_url stays stored, so it prefills the dialog the next time the switch
                // is turned on.
                if (!isChecked) {
                    editor.putBoolean("ds_override", false);
                    editor.apply();
                    DirectoryService.setCustomDsUrl("");
                    mHolder.dsOverrideUrl.setText("");
                } else {
                    String lastUsedCustomDsUrl = prefs.getString("ds_override_url", "");

                    // The dialog opens with the last stored URL, or the empty default when none
                    // was saved.
                    DialogFragment dfrg = DsOverrideDialog.newInstance(lastUsedCustomDsUrl, new DsOverrideDialog.DsOverrideListener() {

                        @Override
                        public void onNewDsSet(String newCustomDsUrl) {
                            // Persists flag and URL together, then points DirectoryService at the
                            // new URL and shows it in the row.
                            editor.putBoolean("ds_override", true);
                            editor.putString("ds_override_url", newCustomDsUrl);
                            editor.apply();

                            DirectoryService.setCustomDsUrl(newCustomDsUrl);
                            mHolder.dsOverrideUrl.setText(newCustomDsUrl);
                        }

                        @Override
                        public void onCancelled() {
                            // Unchecking fires this same listener with false, which runs the
                            // switch-off branch and clears the custom URL and label.
                            mHolder.dsOverrideSwicth.setChecked(false);
                        }
                    });

                    FragmentTransaction ft = getFragment().getFragmentManager().beginTransaction();
                    // Shown through the fragment's own FragmentManager under a fixed tag.
                    dfrg.show(ft, "diagnostic_ds_override_dialog");
                }
            }
        });

        // Fills the address label from the stored server setting, the same key the holder used to
        // set the server switch.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());

        updateHttpServerInfo(prefs.getBoolean("cbl_http_server", false));
    }

    public void setNotificationAdapter(NotificationAdapter notificationAdapter) {
        mHolder.notificationList.setAdapter(notificationAdapter);
    }

    /**
     * Resizes the notification list through ListViewHelper.setHeightBasedOnChildren.
     */
    public void updateNotificationsHeight() {
        ListViewHelper.setHeightBasedOnChildren(mHolder.notificationList);
    }

    /**
     * Starts the asynchronous node refresh; the labels change after the task completes, not on
     * return.
     */
    public void displayNodeSection() {
        updateNodeSection();
    }

    /**
     * type and repSettings must be non-null, since switching on a null enum throws
     * NullPointerException. The type and interval labels are shared by all streams, so the latest
     * call wins. Example: an active replication with 3 of 10 changes done writes active - 3/10
     * into that stream's row, and a null mainRepl writes Replication not found.
     */
    public void updateReplicationSection(ReplStreamType type, Replication mainRepl, ReplSettings repSettings) {
        //type
        mHolder.replicationType.setText(repSettings.getType());
        //interval
        mHolder.replicationInterval.setText(String.valueOf(repSettings.getRepeatInterval()));

        StringBuilder sb = new StringBuilder();
        TextView textview = null;
        if (mainRepl != null) {
            sb.append(debugStateForReplication(mainRepl)).append(" - ").append(mainRepl.getCompletedChangesCount()).append('/').append(mainRepl.getChangesCount());
        } else {
            sb.append("Replication not found");
        }
        switch (type) {
            case GLOBAL:
                textview = mHolder.replicationGlobal;
                break;
            case PERSONAL:
                textview = mHolder.replicationPersonal;
                break;
            case UPSTREAM:
                textview = mHolder.replicationUpstream;
                break;
            case ON_DEMAND:
                textview = mHolder.replicationOnDemand;
                break;
            case SYNCSTREAM:
                textview = mHolder.replicationSyncStream;
                break;
        }
        // textview stays null only for a type outside the five cases, and then no row is written.
        if (textview != null) {
            textview.setText(sb.toString());
        }
    }

    /**
     * The listener goes on the row that holds the label, so the whole row is tappable. A null
     * parent, or a parent that is not a ViewGroup, throws inside the try; the exception is logged
     * as a warning and that row gets no listener.
     */
    protected void setParentClickListener(View view, View.OnClickListener listener) {
        try {
            ((ViewGroup) view.getParent()).setOnClickListener(listener);
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Unable to assign click listener to parent!", e);
        }
    }

    /**
     * Node URL comes from the active event, node version from the status field of JSON fetched at
     * PrireRoApi.getNodeVersionUrl, and database version from the Couchbase Lite Manager.VERSION
     * constant.
     */
    protected void updateNodeSection() {
        (new SimpleTask() {

            //values for onsuccess
            String libnodeVersion;
            // Set in doInBackground and read by onSuccess to fill the labels.
            String dbVersion;

            @Override
            protected void doInBackground() throws Exception {
                ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
                String nodeUrl = PrireRoApi.getNodeVersionUrl(mApp.getActiveEvent());
                RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(nodeUrl, null);
                Response response = remoteUrlLoader.get();
                // The body is parsed as a JSON object into a map; a status value that is not a
                // string makes the next cast throw ClassCastException out of doInBackground.
                Map<String, Object> jsonObject = mapper.readValue(response.body().byteStream(), Map.class);
                libnodeVersion = (String) jsonObject.get("status");
                dbVersion = Manager.VERSION;
            }

            @Override
            protected void onError(Throwable error) {
                // On failure the labels show Unknown only when an event is active; otherwise they
                // keep their previous text.
                if (mApp.getActiveEvent() != null) {
                    String currentNode = mApp.getActiveEvent().getNodeUrl();
                    mHolder.nodeUrl.setText(currentNode);
                    mHolder.dbVersion.setText("Unknown");
                    mHolder.nodeVersion.setText("Unknown");
                }
            }

            @Override
            protected void onSuccess() {
                String currentNode = mApp.getActiveEvent().getNodeUrl();
                mHolder.nodeUrl.setText(currentNode);
                mHolder.dbVersion.setText(dbVersion);
                mHolder.nodeVersion.setText(libnodeVersion);
            }
        }).execute();
    }

    /**
     * Unchecked gives an empty label. Checked gives the local IP, a colon and the listener port,
     * so port 5984 yields the IP followed by :5984; when no IP is found the label reads
     * Unreachable.
     */
    protected void updateHttpServerInfo(boolean isChecked) {

        String url = "";

        if (isChecked) {
            String ip = NetworkHelper.getLocalIpAddress();
            int port = mApp.getHttpServerListenerPort();

            if (ip != null) {
                url = ip + ":" + port;
            } else {
                url = "Unreachable";
            }
        }

        mHolder.httpServerUrl.setText(url);
    }

    /**
     * Maps the replication status to a short label. A stopped replication reads finished when
     * getLastError is null and error otherwise, and any status outside the four listed reads na.
     */
    protected String debugStateForReplication(Replication mainRepl) {
        String status = "";
        switch (mainRepl.getStatus()) {
            case REPLICATION_STOPPED:
                status = mainRepl.getLastError() == null ? "finished" : "error";
                break;
            case REPLICATION_OFFLINE:
                status = "offline";
                break;
            case REPLICATION_IDLE:
                status = "idle";
                break;
            case REPLICATION_ACTIVE:
                status = "active";
                break;
            default:
                status = "na";
                break;
        }

        return status;
    }

    @Override
    protected void themeViews() {
        // This view applies no theme; a call only logs at error level with the class's simple
        // name.
        PrireRoLog.e(TAG, "Trying to use theming, but expected no theming for : " + getClass().getSimpleName());
    }

    /**
     * Looks up every row once in its constructor, then restores the switch states and the custom
     * URL from default SharedPreferences.
     */
    public class DiagnosticsViewHolder extends CoreFragmentView.FragmentViewHolder {

        public final TextView eventsList;
        public final TextView dbVersion;
        public final TextView deviceStatus;
        public final TextView flushreplications;
        public final TextView flushwebviews;
        public final TextView nodeUrl;
        public final TextView nodeVersion;
        public final TextView replicationType;
        public final TextView replicationInterval;
        public final TextView replicationGlobal;
        public final TextView replicationPersonal;
        public final TextView replicationUpstream;
        public TextView replicationOnDemand;
        public final TextView replicationSyncStream;
        public final SwitchCompat appLogsSwitch;
        private final SwitchCompat dbLogsSwitch;
        protected final TextView appIdentifier;
        /**
         * Hidden by setupViews.
         */
        protected final ImageButton reloadLatestDevApp;
        protected final TextView appVersion;
        protected final TextView appBranch;
        protected final TextView appCommit;
        protected final TextView appBranding;
        protected final TextView appBuildDate;
        protected final TextView httpServerUrl;
        protected final SwitchCompat httpServerBtn;
        protected final TextView findCrittercismUser;
        protected final TextView reloadNotices;
        protected final ListView notificationList;
        protected final TextView dsOverrideUrl;
        protected final SwitchCompat dsOverrideSwicth;

        public DiagnosticsViewHolder(View view) {
            super(view);

            // open events list
            eventsList = (TextView) view.findViewById(R.id.events_list);
            // sync information
            dbVersion = (TextView) view.findViewById(R.id.dbversion);
            deviceStatus = (TextView) view.findViewById(R.id.device_status);
            flushreplications = (TextView) view.findViewById(R.id.flushreplications);
            flushwebviews = (TextView) view.findViewById(R.id.flushwebviews);
            nodeUrl = (TextView) view.findViewById(R.id.nodeurl);
            nodeVersion = (TextView) view.findViewById(R.id.nodeversion);
            replicationType = (TextView) view.findViewById(R.id.replication_type);
            replicationInterval = (TextView) view.findViewById(R.id.replication_interval);
            replicationGlobal = (TextView) view.findViewById(R.id.globaldownstream);
            replicationPersonal = (TextView) view.findViewById(R.id.personaldownstream);
            replicationUpstream = (TextView) view.findViewById(R.id.upstream);
            replicationOnDemand = (TextView) view.findViewById(R.id.on_demand);
            replicationSyncStream = (TextView) view.findViewById(R.id.sync_stream);

            appLogsSwitch = (SwitchCompat) view.findViewById(R.id.app_logs_switch);

            dbLogsSwitch = (SwitchCompat) view.findViewById(R.id.db_logs_switch);

            appIdentifier = (TextView) view.findViewById(R.id.app_identifier);
            reloadLatestDevApp = (ImageButton) view.findViewById(R.id.reload_latest_dev_app);
            appVersion = (TextView) view.findViewById(R.id.app_version);
            appBranch = (TextView) view.findViewById(R.id.app_branch);
            appCommit = (TextView) view.findViewById(R.id.app_commit);
            appBranding = (TextView) view.findViewById(R.id.app_branding);
            appBuildDate = (TextView) view.findViewById(R.id.app_build_date);
            httpServerUrl = (TextView) view.findViewById(R.id.http_server_url);
            httpServerBtn = (SwitchCompat) view.findViewById(R.id.http_server_btn);
            findCrittercismUser = (TextView) view.findViewById(R.id.find_crittercism_user);
            reloadNotices = (TextView) view.findViewById(R.id.reload_notices);
            notificationList = (ListView) view.findViewById(R.id.notices_list);

            dsOverrideUrl = (TextView) view.findViewById(R.id.ds_url);
            dsOverrideSwicth = (SwitchCompat) view.findViewById(R.id.activate_ds_override);

            // Runs before setupViews attaches listeners, so checking a switch here neither starts
            // the HTTP server nor opens the override dialog.
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());
                appLogsSwitch.setChecked(prefs.getBoolean("appLogs", false));
                dbLogsSwitch.setChecked(prefs.getBoolean("dbLogs", false));
                httpServerBtn.setChecked(prefs.getBoolean("cbl_http_server", false));

                boolean dsOverride = prefs.getBoolean("ds_override", false);
                dsOverrideSwicth.setChecked(dsOverride);
                // The URL label is filled only when the override flag is on, so a stored URL with
                // the flag off is not shown.
                if (dsOverride) {
                    String dsUrl = prefs.getString("ds_override_url", "");
                    dsOverrideUrl.setText(dsUrl);
                }
            } catch (Exception ex) {
                // Only the message is logged, without the exception; switches not reached keep
                // their layout state.
                PrireRoLog.e(TAG, "Unable to get shared preferences");
            }
        }
    }
}
