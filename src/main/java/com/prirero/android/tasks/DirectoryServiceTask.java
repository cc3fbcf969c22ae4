/*
 * Asks the directory service for the nearest node of the active event, sending the device's local
 * IP, then posts the app manifest to that node for validation and reads back the node's manifest.
 * A manifest that differs from the event's is stored on the event and saved to the Me document. A
 * different node URL is stored as well, after which replication settings are reloaded, AsNode is
 * pointed at the node and the Me document is saved again. An IOException from the node step,
 * including a BackEndException from validate, is logged and reported to the directory service as
 * an invalid node rather than failing the task. An unsuccessful directory response only closes its
 * body.
 */
package com.prirero.android.tasks;

import com.couchbase.lite.util.Log;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDS;
import com.prirero.android.appscripts.context.AsNode;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dto.EventInfo;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.dto.ServiceErrorInfo;
import com.prirero.android.dto.issueInfo;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.StatusHelper;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Task to contact the directory service and get the nearest node known for the app.
 * Also it checks for an updated manifest and stores it (overwriting).
 * Then, if the node url is different than the one stored in the event, it
 * updates it and reloads the replication settings (to point to the new node Url)
 */
public class DirectoryServiceTask extends SimpleTask {
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = DirectoryServiceTask.class.getSimpleName();
    /**
     * Shared by getNodeManifest and validate to parse the node's success and error bodies.
     */
    protected final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();

    @Override
    protected void doInBackground() throws Exception {
        PrireRoEvent event = mApp.getActiveEvent();
        if (event == null) {
            throw new IllegalStateException("No active event found!");
        }

        // A LinkedHashMap keeps the query parameters in insertion order when the request URL is
        // built.
        final LinkedHashMap<String, String> queryParams = new LinkedHashMap<String, String>();
        queryParams.put("localip", NetworkHelper.getIpAddress());

        Response nearestNodeResult = PrireRoDS.getNearestNode(mApp.getActiveEvent(), queryParams);

        if (nearestNodeResult.isSuccessful()) {
            ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
            // A parse failure here is outside the inner try, so it propagates out of
            // doInBackground instead of being treated as an invalid node.
            NodeInfo nodeInfo = mapper.readValue(nearestNodeResult.body().byteStream(), NodeInfo.class);

            try {
                // Throws BackEndException (an IOException) on any non-2xx node response, which
                // sends control straight to the catch below and skips both updates.
                PrireRoEvent.ApplicationManifest nodeManifest = getNodeManifest(nodeInfo.getNodeUrl(), nodeInfo.getEventId());

                MeDocument me = MeDocument.getMeDocument();

                // check for manifest updates
                if (!Objects.equal(nodeManifest, event.getManifest())) {
                    PrireRoLog.d(TAG, "Apps' Manifest changed: "+event.getManifest()+" -> "+nodeManifest);

                    // update the manifest, save it in the Me document
                    event.setManifest(nodeManifest);
                    me.putEvent(event);
                    // Saved right away so the new manifest persists even when the node URL below
                    // is unchanged.
                    me.saveMeDocument();
                }

                if (nodeInfo.getNodeUrl().equals(event.getNodeUrl())) {
                    PrireRoLog.v(TAG, "Nothing to update: new url the same: "+nodeInfo.getNodeUrl());
                } else { // Update the relevant apps' urls for the data server
                    // The event already holds the new URL when
                    // PrireRoApi.getNodeApiEventUrl(event) is called below, so AsNode receives the
                    // new node's address.
                    event.setNodeUrl(nodeInfo.getNodeUrl());

                    // Reload the replication settings
                    ServiceManager.getInstance().reloadReplicationSettings();

                    // set the app node
                    AsNode.setNodeInfo(PrireRoApi.getNodeApiEventUrl(event), nodeManifest.getNodeDbUuid());

                    // The event is put and saved again here, because the URL change would
                    // otherwise stay in memory only.
                    me.putEvent(event);
                    me.saveMeDocument();

                    PrireRoLog.v(TAG, "Event document updated to new cloud instance: " + event.getNodeUrl());
                }
            } catch (IOException ioe){
                PrireRoLog.e(TAG, "skipping invalid node", ioe);
                // notifyInvalidNode does its own network call, and an IOException from it is not
                // caught here, so it leaves doInBackground.
                notifyInvalidNode(nodeInfo.getNodeUrl(), nodeInfo.getEventId());
            }
        } else {
            // The failed directory response is never read, so its body is closed here to release
            // the connection.
            nearestNodeResult.body().close();
        }
    }

    /**
     * Posts the app manifest under "app_manifest" as JSON to the node's validation URL. The body
     * is read once into a string, because it is needed both for the error parse in validate and
     * for the EventInfo parse afterwards. Returns the manifest held in the parsed EventInfo.
     */
    protected PrireRoEvent.ApplicationManifest getNodeManifest(String nodeUrl, String eventId) throws IOException{

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        // The X-Auth-Key header is only added when the active event has an auth key, so requests
        // for events without one are sent unauthenticated.
        if(mApp.getActiveEvent().hasAuthKey()) {
            headers.put("X-Auth-Key", mApp.getActiveEvent().getAuthKey());
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("app_manifest", mApp.getAppManifest());

        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(PrireRoApi.getValidateNodeWithAppManifestUrl(nodeUrl, eventId), headers);
        Response nodeResponse = remoteUrlLoader.post(params);

        // An OkHttp body can be consumed only once, so it is buffered here before either parse
        // runs.
        String responseString = nodeResponse.body().string();
        validate(responseString, nodeResponse, eventId);

        EventInfo nodeManifestContainer = mMapper.readValue(responseString, EventInfo.class);
        return nodeManifestContainer.getAppManifest();

    }

    /**
     * Builds an issue report with the node URL, the event id, the
     * GET_NEW_NODE_URL_ON_CONNECTIVITY_CHANGE context and the app and device status, then sends it
     * through the directory service.
     */
    private void notifyInvalidNode(String nodeUrl, String eventId) throws IOException {
        issueInfo issue = new issueInfo();
        issue.nodeUrl = nodeUrl;
        issue.eventId = eventId;
        issue.issue_context = issueInfo.IssueContext.GET_NEW_NODE_URL_ON_CONNECTIVITY_CHANGE;
        issue.appInfoAndDeviceStatus = StatusHelper.getAppInfoAndDeviceStatus();
        PrireRoDS.notifyInvalidCode(issue);
    }

    /**
     * Validates what we receive as the "Overridden manifest for App"
     * @param content The actual string with content
     * @param result The HTTP result
     * @param eventId The event the manifest belongs to
     * @throws BackEndTask.BackEndException if the request was not successful
     */
    private void validate(String content, Response result, String eventId) throws BackEndTask.BackEndException {

        // Successful responses return without any checks, and the caller goes on to parse the
        // body.
        if(!result.isSuccessful()) {

            int code = result.code();
            ServiceErrorInfo errorInfo = null;

            try {
                // An error body that is not valid ServiceErrorInfo JSON leaves errorInfo null,
                // which sends control to the HTTP status switch below.
                errorInfo = mMapper.readValue(content, ServiceErrorInfo.class);
            }
            catch (Exception jsonException) {
                Log.e(TAG, "Unable to parse error response", jsonException);
            }

            // When parsing failed, errorInfo is concatenated as the text "null".
            String errorMsg = "Error at updating manifest for eventId: "+eventId+", status code: "+code+", status message : "+  result.message()+", error message: "+errorInfo;
            PrireRoLog.e(TAG, errorMsg);

            // Push all REST errors to sentry
            CrittercismSentry.logHandledException(new IllegalStateException(errorMsg));

            // Test for specific errors
            if (null != errorInfo && errorInfo.isErrorCodePresent()){
                // An error code supplied by the node takes precedence over the HTTP status code.
                PrireRoLog.e(TAG, "Error from Node. 'error_code' = "+errorInfo.getErrorCode() + ", text = "+errorInfo.getErrorText());

                // For example, node code 2103 becomes UI code 1151 with
                // "instantiation.manifest_incompatibility". An unlisted code such as 2200 is
                // passed through as the UI code itself, with the generic assistance key.
                switch(errorInfo.getErrorCode()) {
                    case 2100:
                        throw new BackEndTask.BackEndException(1152, "instantiation.invalid_activation_code");
                    case 2101:
                        throw new BackEndTask.BackEndException(1150, "instantiation.invalid_activation_code");
                    case 2102:
                        throw new BackEndTask.BackEndException(1153, "instantiation.activation_assistance_noretry");
                    case 2103:
                        throw new BackEndTask.BackEndException(1151, "instantiation.manifest_incompatibility");
                    case 2104:
                        throw new BackEndTask.BackEndException(1171, "instantiation.invalid_activation_code");
                    default:
                        // Return the specific error code from node
                        throw new BackEndTask.BackEndException(errorInfo.getErrorCode(), "instantiation.activation_assistance");
                }
            }
            else {
                // Test for general error codes
                switch (code){
                    // For example, status 503 matches no case and ends in the default branch as UI
                    // code 1154 with "instantiation.activation_assistance".
                    case 400: throw new BackEndTask.BackEndException(1150, "instantiation.invalid_activation_code");
                    case 401: throw new BackEndTask.BackEndException(1152, "instantiation.invalid_activation_code");
                    // Statuses 405 and 412 share one mapping: UI code 1151, manifest
                    // incompatibility.
                    case 405: // Fall through
                    case 412: throw new BackEndTask.BackEndException(1151, "instantiation.manifest_incompatibility");
                    case 500: throw new BackEndTask.BackEndException(1158, "instantiation.activation_assistance");
                    case 502: throw new BackEndTask.BackEndException(1157, "instantiation.activation_assistance");
                    case 504: throw new BackEndTask.BackEndException(1156, "instantiation.activation_assistance");
                    default: throw new BackEndTask.BackEndException(1154, "instantiation.activation_assistance");
                }
            }
        }

    }

}
