/*
 * Activates an event on a node by posting an activation code, then builds the local event record
 * from the node's answer. doInBackground sends the request, and validate turns any failed response
 * into a BackEndException after reporting it to the directory service. A successful answer that
 * mentions blockers goes to the subclass hook and yields null. Otherwise createEventDocument
 * reuses or creates the event, can download a database snapshot with up to five attempts,
 * reporting progress through onBytesCopied, and opens the local database; validateEventAccess then
 * runs an optional access check. The application's active event is set only briefly around URL
 * templating and that check.
 */
package com.prirero.android.tasks;

import com.couchbase.lite.Misc;
import com.couchbase.lite.util.Log;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDS;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.dto.BlockersInfo;
import com.prirero.android.dto.EventInfo;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.dto.ServiceErrorInfo;
import com.prirero.android.dto.appscripts.AccessCheckInfo;
import com.prirero.android.dto.appscripts.ScriptResultInfo;
import com.prirero.android.dto.issueInfo;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.StatusHelper;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.services.gcm.content.MessageInfo;
import com.prirero.android.utils.DbSnapshotUtils;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Base class for verifying the activation code against node API
 * and loading the event data
 */
public abstract class ActivateByCodeTask extends BackEndTask<NodeInfo, Integer, PrireRoEvent>
    implements IoUtils.CopyListener {

    protected static final String TAG = ActivateByCodeTask.class.getSimpleName();
    protected static final String NODE_RESPONSE_INVALID_CODE = "Invalid code";
    protected static final String NODE_RESPONSE_INCONSISTENT_ACCOUNT = "Inconsistent account state";

    protected final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();

    public ActivateByCodeTask() {}

    @Override
    protected PrireRoEvent doInBackground(NodeInfo... params) throws IOException {

        PrireRoEvent event;

        // Only the first parameter is read; any further NodeInfo arguments are ignored.
        NodeInfo nodeInfo = params[0];

        // invoke activation API on node
        Map<String, Object> properties = new HashMap<>();
        // Request body for the node: the code, the app manifest, the device language and whether
        // the user already agreed to blockers.
        properties.put("code", nodeInfo.getActivationCode());
        properties.put("app_manifest", mApp.getAppManifest());
        properties.put("language", DeviceHelper.getSystemDefaultLanguage());
        properties.put("agreed_blockers", nodeInfo.isBlockersAgreed());
        Response response;
        // SSLException is a subclass of IOException, so its catch must come first: TLS failures
        // become the no-retry error 1172, and every other I/O failure becomes the connectivity
        // error 1159.
        try {
            response = PrireRoNode.activate(nodeInfo, properties);
        } catch (SSLException e) {
            throw new BackEndException(1172, "instantiation.activation_assistance_noretry", e);
        } catch (IOException e) {
            throw new BackEndException(1159, "instantiation" +
                ".activation_connectivity_problem", e);
        }

        String responseString;
        try {
            // The body can be read only once, so this single string is reused for error parsing,
            // the blockers test and event parsing.
            responseString = response.body().string();
        } catch (IOException e) {
            throw new BackEndException(1155,
                "instantiation.activation_assistance", e);
        }
        // validate throws on any non-2xx response, so everything below handles successful answers
        // only.
        validate(responseString, response, nodeInfo);
        // A plain substring test on the raw body: any successful answer containing "blockers"
        // anywhere is treated as a blockers reply.
        if (responseString.contains("blockers")) {
            // Parse failures here are not wrapped and leave the method as the mapper's
            // IOException.
            BlockersInfo blockersInfo = mMapper.readValue(responseString, BlockersInfo.class);
            onBlockersReceived(blockersInfo);
            // A null result tells the caller that no event was activated and the blockers must be
            // handled first.
            event = null;
        } else {
            // activation OK, parse the response for event data
            EventInfo eventAuthenticationData;
            try {
                // Any parse failure of the success body is reported as 1155, the same code as a
                // failed body read.
                eventAuthenticationData = mMapper.readValue(responseString, EventInfo.class);
            } catch (Exception e) {
                throw new BackEndException(
                    1155,
                    "instantiation.activation_assistance",
                    e);
            }
            PrireRoLog.v(TAG, "Activated event info: " + eventAuthenticationData);

            // The node URL and activation code come from the request; every other event field
            // comes from the parsed response.
            event = createEventDocument(
                nodeInfo.getNodeUrl(),
                eventAuthenticationData,
                nodeInfo.getActivationCode());

            // Access is checked only after the event exists and its local database is open. A
            // refusal throws before the event is returned.
            validateEventAccess(event);
        }

        return event;
    }

    /**
     * Only runs when the manifest defines event access validation. The event is made active while
     * the check's request is built and sent, presumably so the app-script URL can be built, and is
     * cleared again once it is sent, whatever the check then says.
     */
    private void validateEventAccess(final PrireRoEvent eventToActivate) throws BackEndException {
        // With no access-validation entry in the manifest, this method does nothing and activation
        // proceeds.
        if(eventToActivate.getManifest().getEventAccessValidation() != null) {
            mApp.setActiveEvent(eventToActivate);

            // The script path combines a folder and a script name under the node's app-script URL.
            String scriptName = "event-access-validation/" + "event-access-restrictions";
            final String url = PrireRoApi.getNodeAppScriptUrl(eventToActivate, scriptName);
            Response accessCheckResponse;

            try {
                RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(url);
                Map<String, String> params = new HashMap<>();
                params.put("eid", eventToActivate.getEventId());
                params.put("pid", eventToActivate.getPersonId());
                Map<String, Object> p = new HashMap<>();
                p.put("params", params);
                accessCheckResponse = remoteUrlLoader.post(p);
            } catch (IOException e) {
                throw new BackEndException(1174,
                    "instantiation.activation_connectivity_problem", e);
            } finally {
                // Runs on success and on I/O failure alike, so the active event never stays set
                // past the request.
                mApp.setActiveEvent(null);
            }

            // A non-2xx reply from the script endpoint is error 1174, with status, message and URL
            // logged.
            if(!accessCheckResponse.isSuccessful()) {
                PrireRoLog.e(TAG, "Unable to check access right. Status code: " + accessCheckResponse.code() +
                    ", status message: " + accessCheckResponse.message() + " at url: " + url);
                throw new BackEndException(1174,
                    "instantiation.activation_assistance");
            } else {
                String responseString;
                try {
                    // Failing to read or to parse the check's body gives error 1160.
                    responseString = accessCheckResponse.body().string();
                } catch (IOException e) {
                    throw new BackEndException(1160,
                        "instantiation.activation_assistance", e);
                }

                AccessCheckInfo accessCheckInfo;
                try {
                    accessCheckInfo = mMapper.readValue(responseString, AccessCheckInfo.class);
                } catch (Exception e) {
                    throw new BackEndException(
                        1160,
                        "instantiation.activation_assistance",
                        e);
                }

                // Three outcomes: SUCCESSFUL returns normally; any other defined status with
                // result data throws 1173 carrying the script's own message; UNDEFINED, or no
                // result data, throws 1174 with the raw result attached.
                if(accessCheckInfo.getScriptResultStatus() == ScriptResultInfo.ScriptResultStatus.SUCCESSFUL) {
                    mApp.setActiveEvent(null);
                } else if (accessCheckInfo.getScriptResultStatus() != ScriptResultInfo.ScriptResultStatus.UNDEFINED &&
                    accessCheckInfo.hasResultData()){
                    // The script's message title and body become the exception's text, so the user
                    // sees what the validation script returned.
                    MessageInfo validationErrorMessage = accessCheckInfo.getScriptResult().getMessageInfo();
                    throw new BackEndException(
                        1173,
                        validationErrorMessage.getTitle(),
                        validationErrorMessage.getBody()
                    );
                } else {
                    throw new BackEndException(1174,
                        "instantiation.activation_assistance",
                        new IllegalArgumentException(
                            "Unable to process validation error message: " + accessCheckInfo.getScriptRawResultObj()
                        )
                    );
                }
            }
        }
    }

    /**
     * Returns without effect for a 2xx response; otherwise it always throws, preferring the node's
     * error code in the body and falling back to the HTTP status.
     */
    private void validate(String responseString, Response activationResult, NodeInfo nodeInfo) throws BackEndException {
        if (!activationResult.isSuccessful()) {
            int responseStatusCode = activationResult.code();
            // notify DS about bad response from node
            notifyInvalidCode(nodeInfo, responseStatusCode, responseString);
            PrireRoLog.e(TAG, "Error at activation on node: " +
                " code: " + nodeInfo.getActivationCode() +
                ", status code: " + responseStatusCode +
                ", status message : " + activationResult.message());

            ServiceErrorInfo nodeError = null;
            try {
                // An unparseable body is only logged; nodeError stays null and the HTTP status
                // decides.
                nodeError = mMapper.readValue(responseString, ServiceErrorInfo.class);
            } catch (Exception e) {
                Log.e(TAG, "Unable to parse error response", e);
            }
            if (nodeError != null &&
                nodeError.isErrorCodePresent()) {
                PrireRoLog.e(TAG, "Error from Node. " +
                    "'error_code' = " + nodeError.getErrorCode() +
                    ", text = " + nodeError.getErrorText());
                // Example: a body whose error code is 2101 gives 1150 "invalid_activation_code",
                // and 2100 gives 1152, the same pairs as HTTP 400 and 401 below.
                switch (nodeError.getErrorCode()) {
                    case 2100:
                        throw new BackEndException(1152, "instantiation" +
                            ".invalid_activation_code");
                    case 2101:
                        throw new BackEndException(1150, "instantiation" +
                            ".invalid_activation_code");
                    case 2102:
                        throw new BackEndException(1153, "instantiation" +
                            ".activation_assistance_noretry");
                    case 2103:
                        throw new BackEndException(1151, "instantiation" +
                            ".manifest_incompatibility");
                    case 2104:
                        throw new BackEndException(1171, "instantiation" +
                            ".invalid_activation_code");
                    default:
                        // Unknown node error codes are passed through unchanged as the exception
                        // code.
                        throw new BackEndException(nodeError.getErrorCode(), "instantiation.activation_assistance");
                }
            } else {
                // fallback to HTTP status code
                switch (responseStatusCode) {
                    case 400:
                        throw new BackEndException(1150, "instantiation" +
                            ".invalid_activation_code");
                    case 401:
                        throw new BackEndException(1152, "instantiation" +
                            ".invalid_activation_code");
                    case 412:
                    // 412 and 405 both mean the app manifest was not accepted: 1151.
                    case 405:
                        throw new BackEndException(1151, "instantiation" +
                            ".manifest_incompatibility");
                    case 500:
                        throw new BackEndException(1158, "instantiation" +
                            ".activation_assistance");
                    case 502:
                        throw new BackEndException(1157, "instantiation" +
                            ".activation_assistance");
                    case 504:
                        // Gateway timeout
                        throw new BackEndException(1156, "instantiation" +
                            ".activation_assistance");
                    // Example: a 503 with no readable error code lands here as 1154.
                    default:
                        throw new BackEndException(1154, "instantiation" +
                            ".activation_assistance");
                }
            }
        }
    }

    /**
     * Called from doInBackground when the node's answer mentions blockers; the task then returns
     * null instead of an event.
     */
    protected abstract void onBlockersReceived(BlockersInfo blockers);

    private PrireRoEvent createEventDocument(String nodeUrl, EventInfo eventAuthenticationData, String actcode) throws IOException {
        MeDocument me = MeDocument.getMeDocument();
        PrireRoEvent eventToActivate = null;
        PrireRoServer conn = mApp.getDeviceServer();
        PrireRoDatabase eventDb;

        String newEventId = eventAuthenticationData.getEventId();
        String personId = eventAuthenticationData.getPersonId();

        // Matches an existing event on both event ID and person ID, ignoring case; the first match
        // is reused.
        for (PrireRoEvent existingEvent : me.getEvents().values()) {
            // reuse an already activated event with the same eid and pid
            String eid = existingEvent.getEventId();
            String pid = existingEvent.getPersonId();
            if (eid.equalsIgnoreCase(newEventId) && pid.equalsIgnoreCase(personId)) {
                eventToActivate = existingEvent;
                break;
            }
        }

        // Only a brand-new event starts with its initial load marked incomplete; a reused one
        // keeps its flag unless a snapshot is loaded below.
        if (eventToActivate == null) {
            eventToActivate = new PrireRoEvent();
            eventToActivate.setInitialLoadCompleted(false);
        }

        // Every field is overwritten from the node's answer, even on a reused event.
        eventToActivate.setAuthKey(eventAuthenticationData.getAuthenticationKey());
        eventToActivate.setNodeUrl(nodeUrl);
        eventToActivate.setEventId(newEventId);
        eventToActivate.setManifest(eventAuthenticationData.getAppManifest());
        eventToActivate.setPersonId(personId);
        eventToActivate.setPrivateKey(eventAuthenticationData.getPrivateKey());
        eventToActivate.setKickbacks(eventAuthenticationData.getKickbacks());
        eventToActivate.setBeforeStarts(eventAuthenticationData.getBeforeStarts());
        eventToActivate.setStartWith(eventAuthenticationData.getStartWith());
        eventToActivate.setBootstrapConfig(eventAuthenticationData.getBootstrapConfig());
        eventToActivate.setActcode(actcode);
        // The short code is the first three characters of the activation code, so the code must be
        // at least three characters long.
        eventToActivate.setShortcode(actcode.substring(0, 3));
        eventToActivate.setRcouchSyncEnabled(eventAuthenticationData.getReplsettings().isRcouchSyncEnabled());

        String uuid;
        // A node-supplied activation UUID wins; otherwise a new one is generated with its hyphens
        // stripped.
        if (eventAuthenticationData.getActivationUuid() != null) {
            // if present in EventInfo data, use it
            uuid = eventAuthenticationData.getActivationUuid();
        } else {
            // otherwise generate a new one
            uuid = Misc.CreateUUID().replace("-", "");
        }
        eventToActivate.setActivationUuid(uuid);
        final String databaseName = PrireRoApi.getEventLocalDatabaseName(eventToActivate);

        CrittercismSentry.setUsername(eventToActivate.getCrittercismUsername());

        boolean preCalculatedDbAvailable = false;
        // A snapshot is attempted only when the bootstrap config exists and names a database
        // snapshot.
        if(eventToActivate.getBootstrapConfig() != null &&
            eventToActivate.getBootstrapConfig().getDbSnapshot() != null) {
            preCalculatedDbAvailable = true;
        }

        if (preCalculatedDbAvailable) {

            // Precalculated db code

            boolean loaded = false;
            int attemptNumber =
                1; //1 attempt is main try, other attempts are "retries" and there are exactly 4 of them
            // Example: if attempts 1 and 2 throw, attemptNumber reaches 3 and the third try runs.
            // After attempt 5 fails the loop ends without throwing, and the database is opened
            // below as usual.
            while (!loaded && attemptNumber <= 5) {

                final DeviceHelper.DataLoadingLock lock = DeviceHelper.getLock(mApp.getApplicationContext(),
                    "PreCalculatedDbLoading");
                try {

                    try {

                        // the lock prevents two threads from writing the db snapshot at the same time

                        // TODO full disk check to bail out in case of not enough space on /sdcard
                        mApp.setActiveEvent(eventToActivate); // needed for template processing of the url
                        // The snapshot URL is read from the "url" entry and rendered as a Mustache
                        // template.
                        String url = CouchTyper.toString(eventToActivate.getBootstrapConfig().getDbSnapshot().get
                            ("url"));
                        url = MustacheHelper.execute(url, new RenderValues());
                        PrireRoLog.i(TAG, "db snapshot url is: " + url);
                        mApp.setActiveEvent(null);

                        final File dbs = mApp.getExternalFilesDir("db");
                        // remove any db left over before loading the snapshot
                        DbSnapshotUtils.removeOldDb(databaseName);
                        // This task is the copy listener, so download progress arrives in
                        // onBytesCopied.
                        DbSnapshotUtils.loadPreCalculatedDb(url, dbs, this);
                        // Marks the initial load incomplete after a snapshot is loaded, including
                        // on a reused event.
                        eventToActivate.setInitialLoadCompleted(false);

                    } catch (Exception e) {
                        // A partly written snapshot is removed before the next attempt.
                        DbSnapshotUtils.removeOldDb(databaseName);
                        final String msg = "Impossible to load pre-calculated db. Attempt " + attemptNumber;
                        PrireRoLog.e(TAG, msg, e);
                        CrittercismSentry.leaveBreadcrumb(msg + ". Caused by " + e);
                        CrittercismSentry.logHandledException(e);
                        attemptNumber++;
                        // Skips setting loaded; the finally block still releases this attempt's
                        // lock.
                        continue; // go to retry if needed, finally clause is ensured

                    }
                    loaded = true;

                } finally {

                    // Runs once per attempt, so each failed try frees the lock before the next one
                    // takes a new one.
                    lock.releaseIfHeld();

                }

            }

            // end of Precalculated db code

        }

        try {
            eventDb = conn.openDatabase(databaseName, true);
            if (preCalculatedDbAvailable) {
                // UUID replacement depends on a snapshot being configured, not on whether any
                // attempt succeeded.
                eventDb.replaceUUIDs();
            }
        } catch (DatabaseAccessException e) {
            // Failing to open the event database is error 1204.
            throw new BackEndException(1204,
                "instantiation.activation_assistance", e);
        }

        eventToActivate.setDeviceDatabase(eventDb);

        return eventToActivate;
    }

    @Override
    public boolean onBytesCopied(int current, int total) {
        // report the copy progress as a percentage
        int value = (int) (100 * (long) current / total);
        publishProgress(value);
        // Returning true lets the copy continue; this listener never stops it.
        return true;
    }

    /**
     * Reports "invalid code" issue to the Directory service
     * @param nodeInfo
     * @param responseStatusCode
     * @param responseString
     */
    private void notifyInvalidCode(NodeInfo nodeInfo, int responseStatusCode, String responseString) {
        // Reporting failures are only logged, so validate still throws the activation error
        // afterwards.
        try {
            issueInfo issue = new issueInfo();
            issue.nodeUrl = nodeInfo.getNodeUrl();
            issue.eventId = nodeInfo.getEventId();
            issue.activationCode = nodeInfo.getActivationCode();
            issue.issue_context = issueInfo.IssueContext.GET_AUTHENTICATION_DATA_FROM_NODE;
            // The directory service receives the node's HTTP status and raw body as they were.
            issue.nodeResponse = new issueInfo.NodeResponse(responseStatusCode, responseString);
            issue.appInfoAndDeviceStatus = StatusHelper.getAppInfoAndDeviceStatus();
            PrireRoDS.notifyInvalidCode(issue);
        } catch (IOException e) {
            PrireRoLog.w(TAG, "Unable to report the invalid activation code to the DS", e);
        }
    }
}
