/*
 * Builds the URLs and database names the app uses to reach an event's node API, its node and
 * device databases, and the local device server, and derives a persistent device database
 * password. Most URL methods start from one of two private StringBuilder helpers that produce the
 * node's per-event API base. The public method then appends a path segment to that base. The
 * helper built from an event uses the event's node API URL. The helper built from strings adds
 * "/api/v1/" to a bare node URL. Database names and URLs come from the event id or from a local
 * key held in the cached MeDocument.
 */
package com.prirero.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.PrireRoLog;

import java.util.UUID;

public final class PrireRoApi {

    /**
     * Maps the type strings received as text to constants; each constant keeps its text in fpType.
     */
    public enum FpType {
        FlushWebViewPool("flushwebviewspool"),
        LocalNotification("local_notification"),
        NavDocument("nav"),
        Person("person"),
        PersonPhoto("person_photo"),

        Unknown("");

        public String fpType;

        FpType(String fpType) {
            this.fpType = fpType;
        }

        /**
         * Linear scan comparing each constant's text with the input; a null or unmatched input
         * falls through to Unknown.
         */
        public static FpType fromString(String fpType) {
            for (FpType t : FpType.values()) {
                if(t.fpType.equals(fpType))
                    return t;
            }
            return Unknown;
        }
    }

    private PrireRoApi(){
        // Utility Class...
    }

    /**
     * Resolved when the class is first loaded, so the application instance must already exist
     * before any method here is first called.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = PrireRoApi.class.getSimpleName();


    // --------
    //  Urls
    // --------
    public static String getActivateOnNodeByFullCodeUrl(String nodeUrl, String eventId) {
        // Requires non-null nodeUrl and eventId, because a null from the inner builder is chained
        // straight into append.
        return getNodeApiEventUrlInner(nodeUrl, eventId).append("/activation").toString();
    }

    public static String getCouchMigratorApiUrl(){
        return "http://couchdb-migrator.app.example/api/v1/couchdb/extract-all-docs";
    }

    /**
     * A null event gives a null name, and callers must handle that.
     */
    public static String getDeviceDatabaseNameUpstream(PrireRoEvent activeEvent) {
        if (activeEvent == null)
            return null;

        return "dbdev-evinq-" + activeEvent.getEventId();
    }

    public static String getDeviceDatabasePassword() {
        String res;

        // The first call generates a value and stores it under "s" in the private "boot"
        // preferences; later calls reuse it, so the password stays the same across restarts.
        SharedPreferences startInfo = mApp.getSharedPreferences("boot", Context.MODE_PRIVATE);

        String uuid = startInfo.getString("s", null);
        try {
            if(uuid == null) {
                String name = UUID.randomUUID().toString();
                // A UUID's characters are all ASCII, so each becomes one byte and two hex digits;
                // a 36-character UUID is stored as 72 hex characters.
                byte[] nameBytes = new String( name.getBytes(), "UTF-8" ).getBytes();
                StringBuilder sb = new StringBuilder();

                for (byte nameByte : nameBytes) {
                    sb.append(String.format("%02x", nameByte & 0xff));
                }

                uuid = sb.toString();

                // Save generated hex string so the same password is used after restart
                startInfo.edit().putString("s", uuid).commit();
            }

            // Decodes the stored hex back into bytes: an even index holds the high digit and the
            // following odd index completes the pair, giving size/2 bytes.
            int size = uuid.length();
            byte[] uuidBytes = new byte[size / 2];
            String[] arr = new String[2];
            int bi = 0;
            for(int i = 0; i < size; i++ ) {
                String s = uuid.substring(i, i + 1);
                if( (i & 1) == 0) {
                    //Even
                    arr[0] = s;
                }
                else {
                    //Odd
                    arr[1] = s;
                    // Each pair comes from an ASCII character, so it is at most 7f and fits
                    // parseByte's signed range; anything else throws and is caught below.
                    uuidBytes[bi] = Byte.parseByte(arr[0] + arr[1], 16);
                    bi++;
                }
            }

            res = new String(uuidBytes, "UTF-8");
            // Reorder the UUID's dash-separated groups
            String[] elements = res.split("-");
            // Example: groups aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee are rearranged to
            // cccc-eeeeeeeeeeee-bbbb-dddd-aaaaaaaa.
            res = elements[2] + "-" + elements[4] + "-" + elements[1] + "-" + elements[3] + "-" + elements[0];
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to locate device database password!");
            res = null;
        }
        return res;
    }

    public static String getDocsToReplicateUrl(PrireRoEvent activeEvent){
        // Requires a non-null event, since the inner builder returns null for one and it is
        // chained directly.
        return getNodeApiEventUrlInner(activeEvent)
            .append("/repl/expected/")
            .append(activeEvent.getPersonId())
            .toString();
    }
    public static String getDocsToReplicateUrl(String nodeUrl, String eventId, String personId) {
        return getNodeApiEventUrlInner(nodeUrl, eventId)
                .append("/repl/expected/")
                .append(personId)
                .toString();
    }


    /**
     * Requires a cached MeDocument; the local database name, URL and settings name below are all
     * derived from this key.
     */
    public static String getEventLocalDatabaseKey(PrireRoEvent activeEvent) {
        return MeDocument.getCachedMeDocument().getEventLocalDatabaseKey(activeEvent);
    }

    public static String getEventLocalDatabaseName(PrireRoEvent activeEvent) {
        return getEventLocalDatabaseName(getEventLocalDatabaseKey(activeEvent));
    }

    public static String getEventSettingsDatabaseName(PrireRoEvent activeEvent){
        // Example: key k gives "dbdev-ev-k-filters".
        return getEventLocalDatabaseName(activeEvent) + "-filters";
    }

    public static String getLocalDeviceServerUrl() {

        PrireRoServer deviceServer = mApp.getDeviceServer();
        // Points at the embedded device server's current host and port.
        return "http://" + deviceServer.getHost() + ":" + deviceServer.getPort();
    }

    public static String getEventLocalDatabaseUrl(PrireRoEvent activeEvent){
        return getLocalDeviceServerUrl() + "/" + getEventLocalDatabaseName(activeEvent);
    }

    public static String getEventLocalDatabaseName(String localDbKey){
        return "dbdev-ev-" + localDbKey;
    }

    public static String getIncomingDatabaseName(PrireRoEvent activeEvent) {
        if (activeEvent == null)
            return null;

        return activeEvent.isRcouchSyncEnabled() ?
                activeEvent.getNodeUrl() + "/_db/dbnode-evinq-" + activeEvent.getEventId() :
                activeEvent.getNodeUrl() + "/dbnode-evinq-" + activeEvent.getEventId();
    }

    public static String getNodeApiEventUrl(PrireRoEvent activeEvent){
        StringBuilder builder = getNodeApiEventUrlInner(activeEvent);
        // The only event-based URL method that returns null for a null event rather than failing.
        return builder == null ? null : builder.toString();
    }
    public static String getNodeApiEventUrl(String nodeUrl, String eventId){
        return getNodeApiEventUrlInner(nodeUrl, eventId).toString();
    }

    private static StringBuilder getNodeApiEventUrlInner(PrireRoEvent activeEvent){
        if (activeEvent == null){
            return null;
        }
        return new StringBuilder()
            .append(activeEvent.getNodeApiUrl())
            .append("eid/")
            .append(activeEvent.getEventId());

    }
    private static StringBuilder getNodeApiEventUrlInner(String nodeUrl, String eventId){
        if (nodeUrl == null || eventId == null){
            return null;
        }
        return new StringBuilder()
            .append(nodeUrl)
            .append("/api/v1/eid/")
            .append(eventId);

    }

    public static String getNodeDatabaseUrl(PrireRoEvent activeEvent) {
        if (activeEvent == null)
            return null;
        // Same rcouch rule as the incoming database name, using the dbnode-ev- prefix.
        return activeEvent.isRcouchSyncEnabled() ?
                activeEvent.getNodeUrl() + "/_db/dbnode-ev-" + activeEvent.getEventId() :
                activeEvent.getNodeUrl() + "/dbnode-ev-" + activeEvent.getEventId();
    }

    public static String getNodeVersionUrl(PrireRoEvent activeEvent) {
        // Like the event base, this relies on the node API URL ending with "/".
        return activeEvent.getNodeApiUrl() + "nodeidentity";
    }

    public static String getNotificationUrl(String id) {
        if (id == null)
            return null;

        // Uses the application's active event rather than a passed one, so an active event must be
        // set when an id is given.
        return getNodeApiEventUrlInner(mApp.getActiveEvent())
            .append("/push_notifications/")
            .append(id)
            .toString();
    }

    public static String getOthersMeetingScheduleUrl(PrireRoEvent activeEvent){
        return getNodeApiEventUrlInner(activeEvent)
            .append("/appointment/busyslots")
            .toString();
    }

    public static String getQuestionsUrl(PrireRoEvent activeEvent){
        return getNodeApiEventUrlInner(activeEvent)
            .append("/tagcloud/cloudentry")
            .toString();
    }

    public static String getValidateNodeWithAppManifestUrl(PrireRoEvent activeEvent){
        return getNodeApiEventUrlInner(activeEvent)
            .append("/manifest")
            .toString();
    }
    public static String getValidateNodeWithAppManifestUrl(String nodeUrl, String eventId){
        return getNodeApiEventUrlInner(nodeUrl, eventId)
            .append("/manifest")
            .toString();
    }
    public static String getVotingUrl(PrireRoEvent activeEvent){
        return getNodeApiEventUrlInner(activeEvent)
            .append("/voting/votingballot")
            .toString();
    }

    /**
     * The name is appended as is, with no encoding.
     */
    public static String getNodeAppScriptUrl(PrireRoEvent event, String name){
        return getNodeApiEventUrlInner(event)
            .append("/appscripts/")
            .append(name)
            .toString();
    }


}
