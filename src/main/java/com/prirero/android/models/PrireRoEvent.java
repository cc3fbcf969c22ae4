/*
 * Holds one activated event as a Jackson-mapped document: its identity, credentials, node URL,
 * manifest, bootstrap settings and localized description, plus runtime-only links to databases and
 * helper documents that are never serialized. Most getters return their field directly, and
 * several return a fresh empty object instead of null. setActivatedPerson sends the new person
 * data on to RenderValues, the cached MeDocument and crash reporting. calculateEventImageFilePath
 * opens the event's device database when needed, reads the image attachment named in the
 * description, and stores the blob's local file name. The nested types hold the description map,
 * the localized passenger name, the manifest entries, the bootstrap settings and the event time
 * status.
 */
package com.prirero.android.models;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.UrlUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PrireRoEvent extends PrireRoDocument {
    private static final long serialVersionUID = 703213544719977930L;

    /**
     * Epoch millisecond zero, returned by getStartDateTime and getEndDateTime when the description
     * has no usable time, so callers can compare against this instance to detect a missing value.
     */
    public static final DateTime UNKNOWN_DATE_TIME = new DateTime(0L);

    static final int epochStart = 0;
    /**
     * Log tag used when saving the MeDocument fails in setActivatedPerson.
     */
    protected static final String TAG = PrireRoEvent.class.getSimpleName();

    public PrireRoEvent() {
    }

    /**
     * Starts as true and is serialized as initial_load_completed; setInitialLoadCompleted and
     * isInitialLoadCompleted expose it boxed.
     */
    @SuppressWarnings("unused")
    @JsonProperty("initial_load_completed")
    boolean initialLoadCompleted = true;

    /**
     * Stays false until setInitialReplicationCompleted changes it.
     */
    @JsonProperty("initial_replication_completed")
    boolean initialReplicationCompleted = false;

    @JsonProperty("shortcode")
    protected String shortcode;

    @JsonProperty("actcode")
    protected String actcode;

    @JsonProperty("pid")
    protected String personId;

    @JsonProperty("event_uuid")
    protected String activationUuid;

    @JsonProperty("pax_name")
    protected PaxName paxName;

    @JsonProperty("eid")
    protected String eventId;

    /**
     * setNodeUrl stores this without one trailing slash, which lets getNodeApiUrl append
     * "/api/v1/" directly.
     */
    @JsonProperty("cloudinstance")
    protected String nodeUrl;

    @JsonProperty("auth_key")
    protected String authKey;

    @JsonProperty("private_key")
    protected String privateKey;

    @JsonProperty("rcouch_sync_enabled")
    protected boolean rcouchSyncEnabled;

    @JsonProperty("kickbacks")
    protected Set<String> kickbacks;

    @JsonProperty("manifest")
    protected ApplicationManifest manifest;

    @JsonProperty("bootstrap_config")
    protected BootstrapConfig bootstrapConfig;

    @JsonProperty("description")
    protected EventDescriptionMap eventDescription;

    @JsonProperty("locked")
    protected boolean isLocked;

    /**
     * Filled by calculateEventImageFilePath with the attachment blob's file name, not a full path.
     */
    @JsonProperty("event_image_local_file_name")
    protected String eventImageLocalFileName;

    protected String startWith;
    protected Map<String, Object> activatedPerson;
    /**
     * Public field and also read through isBeforeStartExecuted, so both paths see the same flag.
     */
    public boolean beforeStartExecuted;
    protected List<String> beforeStarts;
    protected ConfigDocument configDoc;
    protected PrireRoDatabase deviceDatabase;
    protected EventDocument eventDoc;
    protected PrireRoDatabase eventSettingsDb;
    protected NavDocument spotManDoc;
    protected Map<String, Object> translationDocument;

    @SuppressWarnings("unused")
    @JsonIgnore
    public Map<String, Object> getActivatedPerson () {
        // When nothing was set, each call returns a new empty map, so entries written into it are
        // not kept by the event.
        return this.activatedPerson != null ? this.activatedPerson : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public BootstrapConfig getBootstrapConfig () {
        return this.bootstrapConfig;
    }

    @JsonIgnore
    public String getAuthKey () {
        return this.authKey;
    }

    @JsonIgnore
    public List<String> getBeforeStarts () {
        return this.beforeStarts;
    }

    @JsonIgnore
    public boolean isBeforeStartExecuted () {
        return this.beforeStartExecuted;
    }

    @JsonIgnore
    public ConfigDocument getConfigDoc () {
        return this.configDoc;
    }

    @JsonIgnore
    public EventDocument getEventDoc () {
        // Creates an empty EventDocument on first use and keeps it, so later calls return the same
        // instance; unlike setEventDoc, this does not touch eventDescription.
        if (this.eventDoc == null) {
            this.eventDoc = new EventDocument();
        }
        return this.eventDoc;
    }

    @JsonIgnore
    public PrireRoDatabase getDeviceDatabase () {
        return this.deviceDatabase;
    }

    @JsonIgnore
    public PrireRoDatabase getEventSettingsDb () {
        return this.eventSettingsDb;
    }

    @JsonIgnore
    public EventDescriptionMap getEventDescription () {
        // The empty fallback is built on each call and never stored, so lookups are null-safe but
        // writes are lost.
        return this.eventDescription != null ? this.eventDescription : new EventDescriptionMap();
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public DateTime getStartDateTime () {
        // start_time is read as seconds since the epoch; a missing or non-numeric value leaves
        // null, which selects UNKNOWN_DATE_TIME. Example: 3600 becomes 3,600,000 ms, one hour
        // after the epoch.
        Long eventStartSeconds =
                CouchTyper.toLong(getEventDescription().get(EventDescriptionMap.START_TIME));

        return (eventStartSeconds != null) ?
                new DateTime(TimeUnit.SECONDS.toMillis(eventStartSeconds)) : UNKNOWN_DATE_TIME;
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public DateTime getEndDateTime () {
        // Same conversion as the start time, using end_time: a value in seconds becomes
        // milliseconds, and null yields UNKNOWN_DATE_TIME.
        Long eventEndSeconds =
                CouchTyper.toLong(getEventDescription().get(EventDescriptionMap.END_TIME));

        return (eventEndSeconds != null) ?
                new DateTime(TimeUnit.SECONDS.toMillis(eventEndSeconds)) : UNKNOWN_DATE_TIME;
    }

    @JsonIgnore
    public String getActcode () {
        return this.actcode;
    }

    @JsonIgnore
    @SuppressWarnings("unused")
    @NonNull
    public PaxName getPaxName () {
        // Never null: an empty PaxName has null names, each of which resolves to "", so its full
        // name is a single space.
        return paxName != null ? paxName : new PaxName ();
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public String getShortCode () {
        return this.shortcode;
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public String getEventId () {
        return this.eventId;
    }

    public boolean getDbEncrypted () {
        // Treats a missing bootstrap config as encrypted, while a present config without
        // db_encryption counts as unencrypted, because BootstrapConfig.getDbEncryption turns null
        // into false.
        return this.bootstrapConfig == null || bootstrapConfig.getDbEncryption();
    }

    public Set<String> getKickbacks () {
        return this.kickbacks;
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public CrittercismSentry.UserName getCrittercismUsername () {
        // Identifies the crash-reporting user by event id, person id and activation uuid, any of
        // which may be null here.
        return new CrittercismSentry.UserName (
                getEventId (), getPersonId (), getActivationUuid ());
    }

    @JsonIgnore
    public ApplicationManifest getManifest () {
        // Returns a new empty manifest when none is set, which lets getNodeDbUuid return null
        // instead of throwing.
        return this.manifest != null ? this.manifest : new ApplicationManifest ();
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public String getNodeApiUrl () {
        // Appends the API path to the stored node URL; with a stored value of "x" the result is
        // "x/api/v1/".
        return nodeUrl + "/api/v1/";
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public String getNodeUrl () {
        return nodeUrl;
    }

    @JsonIgnore
    public String getPersonId () {
        return personId;
    }

    @JsonIgnore
    public String getPrivateKey () {
        return privateKey;
    }

    @JsonIgnore
    public boolean isRcouchSyncEnabled () {
        return rcouchSyncEnabled;
    }

    @JsonIgnore
    public NavDocument getSpotManDoc () {
        return spotManDoc;
    }

    @JsonIgnore
    public String getStartWith () {
        return startWith;
    }

    @JsonIgnore
    public Map<String, Object> getTranslationDocument () {
        return translationDocument;
    }

    @JsonIgnore
    public String getActivationUuid () {
        return activationUuid;
    }

    @JsonIgnore
    public boolean hasAuthKey () {
        // True only when the auth key is neither null nor "".
        return !Strings.isNullOrEmpty (this.authKey);
    }

    /**
     * Equality and hash depend only on the event_key entry, so two descriptions with the same key
     * but different titles or times are equal, unlike plain LinkedHashMap equality.
     */
    public static class EventDescriptionMap extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 2701906535528674280L;

        public static final String START_TIME = "start_time";
        public static final String END_TIME = "end_time";
        public static final String EVENT_KEY = "event_key";

        @Override
        public int hashCode () {
            // Guava hashes the single value as a one-element array, so a missing key still gives a
            // fixed hash instead of throwing.
            return Objects.hashCode (this.get (EVENT_KEY));
        }

        @Override
        public boolean equals (Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof EventDescriptionMap)) {
                return false;
            } else {
                EventDescriptionMap that = (EventDescriptionMap) obj;
                return Objects.equal (this.get (EVENT_KEY), that.get (EVENT_KEY));
            }
        }
    }

    /**
     * fname and lname are typed Object because a name may arrive as a plain string or as a map of
     * localized strings.
     */
    public static class PaxName implements Serializable {
        @SuppressWarnings("unused")
        @JsonProperty("fname")
        public Object fname;
        @SuppressWarnings("unused")
        @JsonProperty("lname")
        public Object lname;

        public PaxName () {}

        public PaxName (Object fname, Object lname) {
            this.fname = fname;
            this.lname = lname;
        }

        @SuppressWarnings("unused")
        @JsonIgnore
        public Object getFirstName (){
            return getStringName(this.fname);
        }

        @SuppressWarnings("unused")
        @JsonIgnore
        public Object getLastName (){
            return getStringName(this.lname);
        }

        /**
         * Strings pass through CouchTyper.toString, maps are resolved by TrHelper for the current
         * or event locale, and anything else, including null or a number such as 42, becomes "".
         */
        private String getStringName (Object name){
            String nameString;
            if (name instanceof String) {
                nameString = CouchTyper.toString(name);
            } else if (name instanceof Map) {
                nameString = TrHelper.getInstance().getStringByCurrentOrEventLocale(CouchTyper.toMap(name));
            } else {
                nameString = "";
            }
            return nameString;
        }

        /**
         * Joins the names with one space and does no trimming: a null first name and "Doe" give "
         * Doe".
         */
        public String getStringUserName () {
            return getFirstName() + " " + getLastName();
        }

        @Override
        public String toString () {
            // Any string conversion of a PaxName shows the full name built by getStringUserName.
            return getStringUserName();
        }
    }

    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
            isGetterVisibility = JsonAutoDetect.Visibility.NONE,
            setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class ManifestEntry implements Serializable {
        private static final long serialVersionUID = -3825842194251254387L;

        @JsonIgnore
        protected Map<String, String>mRequires;
        @JsonIgnore
        protected String mVersion;

        @Override
        public boolean equals (Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof ManifestEntry)) {
                return false;
            } else {
                ManifestEntry that = (ManifestEntry) obj;
                // Guava's Objects.equal is null-safe, so two entries that both lack requirements
                // and version are equal.
                return Objects.equal (this.mRequires, that.mRequires)
                        && Objects.equal (this.mVersion, that.mVersion);
            }
        }

        @Override
        public int hashCode () {
            // Hashes the same two fields that equals compares, so equal entries get equal hashes.
            return Objects.hashCode (this.mRequires, this.mVersion);
        }

        @Override
        public String toString () {
            // Null fields are left out, so an entry with neither field set prints as
            // "ManifestEntry{}".
            return MoreObjects.toStringHelper (this)
                    .add ("mRequires", mRequires)
                    .add ("mVersion", mVersion)
                    .omitNullValues ()
                    .toString();
        }
    }

    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
            isGetterVisibility = JsonAutoDetect.Visibility.NONE,
            setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class ApplicationManifest implements Serializable {
        private static final long serialVersionUID = -3781691953362164224L;

        /**
         * Read through getNodeDbUuid here and through PrireRoEvent.getNodeDbUuid.
         */
        @JsonProperty("db_uuid")
        protected String nodeDbUuid;
        @JsonProperty("activation-flow")
        protected ManifestEntry activationFlow;
        @JsonProperty("appscripts")
        protected ManifestEntry appScripts;
        @JsonProperty("context-activatedperson_extensions")
        protected ManifestEntry contextActivatedPersonExtensions;
        @JsonProperty("context-fpvault")
        protected ManifestEntry contextFpVault;
        @JsonProperty("context-settings")
        protected ManifestEntry contextSettings;
        @JsonProperty("pax-photo")
        protected ManifestEntry paxPhoto;
        @JsonProperty("timezone-configuration")
        protected ManifestEntry timezoneConfiguration;
        @JsonProperty("home-blocks")
        protected ManifestEntry homeBlocksConfig;
        @JsonProperty("event-lock")
        protected ManifestEntry eventLock;
        @JsonProperty("ibeacons")
        protected ManifestEntry ibeacons;
        @JsonProperty("event-access-validation")
        protected ManifestEntry eventAccessValidation;

        public ApplicationManifest () {}

        @SuppressWarnings("unused")
        public ManifestEntry getEventAccessValidation () {
            return eventAccessValidation;
        }

        @SuppressWarnings("unused")
        public void setEventAccessValidation (ManifestEntry eventAccessValidation) {
            this.eventAccessValidation = eventAccessValidation;
        }

        public ManifestEntry getIbeacons () {
            return ibeacons;
        }

        public void setIbeacons (ManifestEntry ibeacons) {
            this.ibeacons = ibeacons;
        }

        public ManifestEntry getActivationFlow () {
            return activationFlow;
        }

        public void setActivationFlow (ManifestEntry activationFlow) {
            this.activationFlow = activationFlow;
        }

        public ManifestEntry getAppScripts () {
            return appScripts;
        }

        public void setAppScripts (ManifestEntry appScripts) {
            this.appScripts = appScripts;
        }

        public ManifestEntry getContextActivatedPersonExtensions () {
            return contextActivatedPersonExtensions;
        }

        public void setContextActivatedPersonExtensions (
                ManifestEntry contextActivatedpersonExtensions) {
            this.contextActivatedPersonExtensions = contextActivatedpersonExtensions;
        }

        public ManifestEntry getContextFpVault () {
            return contextFpVault;
        }

        public void setContextFpVault (ManifestEntry contextFpVault) {
            this.contextFpVault = contextFpVault;
        }

        public ManifestEntry getContextSettings () {
            return contextSettings;
        }

        public void setContextSettings (ManifestEntry contextSettings) {
            this.contextSettings = contextSettings;
        }

        public ManifestEntry getPaxPhoto () {
            return paxPhoto;
        }

        public void setPaxPhoto (ManifestEntry photo) {
            this.paxPhoto = photo;
        }

        public ManifestEntry getTimezoneConfiguration () {
            return this.timezoneConfiguration;
        }

        public void setTimezoneConfiguration (ManifestEntry mTimezoneConfiguration) {
            this.timezoneConfiguration = mTimezoneConfiguration;
        }

        public ManifestEntry getHomeBlocksConfig () {
            return homeBlocksConfig;
        }

        public void setHomeBlocksConfig (ManifestEntry mHomeBlocksConfig) {
            this.homeBlocksConfig = mHomeBlocksConfig;
        }

        /**
         * The accessor names differ from the field, but they read and write the event-lock entry.
         */
        public ManifestEntry getEventLockConfiguration () {
            return this.eventLock;
        }

        public void setEventLockConfiguration (ManifestEntry eventLock) {
            this.eventLock = eventLock;
        }

        public String getNodeDbUuid () {
            return this.nodeDbUuid;
        }

        @Override
        public boolean equals (Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof ApplicationManifest)) {
                return false;
            } else {
                ApplicationManifest that = (ApplicationManifest) o;
                // Compares all twelve fields with null-safe equality; a difference in any single
                // entry makes the manifests unequal.
                return Objects.equal (this.nodeDbUuid, that.nodeDbUuid)
                        && Objects.equal (this.activationFlow, that.activationFlow)
                        && Objects.equal (this.appScripts, that.appScripts)
                        && Objects.equal (this.contextActivatedPersonExtensions, that.contextActivatedPersonExtensions)
                        && Objects.equal (this.contextFpVault, that.contextFpVault)
                        && Objects.equal (this.contextSettings, that.contextSettings)
                        && Objects.equal (this.paxPhoto, that.paxPhoto)
                        && Objects.equal (this.timezoneConfiguration, that.timezoneConfiguration)
                        && Objects.equal (this.homeBlocksConfig, that.homeBlocksConfig)
                        && Objects.equal (this.eventLock, that.eventLock)
                        && Objects.equal (this.ibeacons, that.ibeacons)
                        && Objects.equal (this.eventAccessValidation, that.eventAccessValidation);
            }
        }

        @Override
        public int hashCode () {
            // Uses the same twelve fields as equals, keeping hashes consistent for equal
            // manifests.
            return Objects.hashCode (this.nodeDbUuid, this.activationFlow, this.appScripts,
                this.contextActivatedPersonExtensions, this.contextFpVault, this.contextSettings,
                this.paxPhoto, this.timezoneConfiguration, this.homeBlocksConfig,
                this.eventLock, this.ibeacons, this.eventAccessValidation);
        }

        @Override
        public String toString () {
            // omitNullValues drops unset entries, so only the manifest sections that are present
            // appear.
            return MoreObjects.toStringHelper(this)
                .add("nodeDbUuid", nodeDbUuid)
                .add("activationFlow", activationFlow)
                .add("appScripts", appScripts)
                .add("contextActivatedPersonExtensions", contextActivatedPersonExtensions)
                .add("contextFpVault", contextFpVault)
                .add("contextSettings", contextSettings)
                .add("paxPhoto", paxPhoto)
                .add("timezoneConfiguration", timezoneConfiguration)
                .add("homeBlocksConfig", homeBlocksConfig)
                .add("eventLock", eventLock)
                .add("ibeacons", ibeacons)
                .add("eventAccessValidation", eventAccessValidation)
                .omitNullValues()
                .toString();
        }
    }

    public static class BootstrapConfig implements Serializable {
        @JsonProperty("db_snapshot")
        protected Map<String, Object> mDbSnapshot;
        @JsonProperty("db_encryption")
        protected Boolean mDbEncryption;

        @SuppressWarnings("unused")
        public BootstrapConfig () {}

        public Map<String, Object> getDbSnapshot () {
            return this.mDbSnapshot;
        }

        public void setDbSnapshot (Map<String, Object> mDbSnapshot) {
            this.mDbSnapshot = mDbSnapshot;
        }

        public Boolean getDbEncryption () {
            // A null setting reads as false, so callers get a non-null Boolean whether or not
            // db_encryption was present.
            return this.mDbEncryption == null ? false : this.mDbEncryption;
        }

        public void setDbEncryption (Boolean mDbEncryption) {
            this.mDbEncryption = mDbEncryption;
        }
    }

    @JsonIgnore
    public void setShortcode (String shortcode) {
        this.shortcode = shortcode;
    }

    @JsonIgnore
    public void setActcode (String actcode) {
        this.actcode = actcode;
    }

    @JsonIgnore
    public void setActivatedPerson (Map<String, Object> activatedPerson) {
        // On later calls the new entries are merged into the existing map, overwriting matching
        // keys and keeping the rest; on the first call the passed map itself becomes the stored
        // map.
        if (this.activatedPerson != null) {
            this.activatedPerson.putAll(activatedPerson);
        } else {
            this.activatedPerson = activatedPerson;
        }
        // RenderValues gets the merged map, not just the argument.
        RenderValues.setActivatedPerson(this.activatedPerson);

        // The name comes from the argument rather than the merged map, so a partial update without
        // fname or lname sets that name to null, which reads back as "".
        setPaxName(activatedPerson.get("fname"), activatedPerson.get("lname"));

        // The event is put into the cached MeDocument before the save; a save failure is only
        // logged, so the crash-report name below is still updated.
        MeDocument.getCachedMeDocument ().putEvent (this);
        try {
            MeDocument.getCachedMeDocument ().saveMeDocument ();
        } catch (LocalDbTask.LocalDbException e) {
            PrireRoLog.e(TAG, "Unable to save me doc", e);
        }

        // Sends the rebuilt full name to crash reporting, so it follows the latest fname and
        // lname.
        CrittercismSentry.setUserNameDescription(getPaxName().getStringUserName());
    }

    @JsonIgnore
    public void setBootstrapConfig (BootstrapConfig bsconfig) {
        this.bootstrapConfig = bsconfig;
    }

    @JsonIgnore
    public void setAuthKey (String key) {
        this.authKey = key;
    }

    @JsonIgnore
    public void setBeforeStarts (List<String> mBeforeStarts) {
        this.beforeStarts = mBeforeStarts;
    }

    @JsonIgnore
    public void setBeforeStartExecuted (boolean mBeforeStartExecuted) {
        this.beforeStartExecuted = mBeforeStartExecuted;
    }

    @JsonIgnore
    public void setConfigDoc (ConfigDocument configDoc) {
        this.configDoc = configDoc;
    }

    /**
     * A non-null document also replaces eventDescription; passing null clears eventDoc but keeps
     * the old description, and getEventDoc then creates an empty document.
     */
    public void setEventDoc (EventDocument mEventDoc) {
        this.eventDoc = mEventDoc;
        if (mEventDoc != null) {
            this.eventDescription = mEventDoc.getDescription();
        }
        // Runs on every call, including null, so TrHelper's allowed-language state is cleared
        // whenever the event document changes.
        TrHelper.getInstance ().cleanAllowedLanguage ();
    }

    @JsonIgnore
    public void setDeviceDatabase (PrireRoDatabase deviceDatabase) {
        this.deviceDatabase = deviceDatabase;
    }

    @JsonIgnore
    public void setEventSettingsDb (PrireRoDatabase eventSettingsDb) {
        this.eventSettingsDb = eventSettingsDb;
    }

    @JsonIgnore
    public void setEventId (String eid) {
        this.eventId = eid;
    }

    @JsonIgnore
    public void setKickbacks (Set<String> kickbacks) {
        this.kickbacks = kickbacks;
    }

    @JsonIgnore
    public void setManifest (ApplicationManifest manifest) {
        this.manifest = manifest;
    }

    @JsonIgnore
    public void setNodeUrl (String url) {
        // Removes at most one trailing slash: "x/" becomes "x" and "x//" becomes "x/".
        this.nodeUrl = url.endsWith ("/") ? url.substring (0, url.length () - 1) : url;
    }

    @JsonIgnore
    public void setPaxName (Object fname, Object lname) {
        // Each call replaces the PaxName with a new instance rather than changing the old one.
        this.paxName = new PaxName(fname, lname);
    }

    @JsonIgnore
    public void setPersonId (String id) {
        this.personId = id;
    }

    @JsonIgnore
    public void setPrivateKey (String key) {
        this.privateKey = key;
    }

    @JsonIgnore
    public void setRcouchSyncEnabled (boolean rcouchSyncEnabled) {
        this.rcouchSyncEnabled = rcouchSyncEnabled;
    }

    @JsonIgnore
    public void setSpotManDoc (NavDocument doc) {
        this.spotManDoc = doc;
    }

    @JsonIgnore
    public void setStartWith (String mStartWith) {
        this.startWith = mStartWith;
    }

    @JsonIgnore
    public void setTranslationDocument (Map<String, Object> td) {
        this.translationDocument = td;
    }

    @JsonIgnore
    public void setActivationUuid (String activationUuid) {
        this.activationUuid = activationUuid;
    }

    public boolean isLocked () {
        return this.isLocked;
    }

    @JsonIgnore
    public void setIsLocked (boolean isLocked) {
        this.isLocked = isLocked;
    }

    @JsonIgnore
    public String getNodeDbUuid () {
        // Goes through getManifest, so an event without a manifest yields a null uuid.
        return this.getManifest ().getNodeDbUuid ();
    }

    @Override
    public String toString () {
        // Prints only node URL, event id, person id and the initial-load flag; the auth and
        // private keys are not included.
        return MoreObjects.toStringHelper (this)
                .add ("cloudInstance", this.nodeUrl)
                .add ("eid", this.eventId)
                .add ("pid", this.personId)
                .add ("initialLoadCompleted", this.initialLoadCompleted)
                .toString ();
    }

    @Override
    public boolean equals (Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PrireRoEvent)) {
            return false;
        } else {
            PrireRoEvent other = (PrireRoEvent) obj;
            // Identity is the pair of event id and person id, both compared null-safely, so copies
            // of the same activation with different settings are equal.
            return Objects.equal (this.eventId, other.eventId)
                    && Objects.equal (this.personId, other.personId);
        }
    }

    @Override
    public int hashCode () {
        // Hashes the same pair that equals compares.
        return Objects.hashCode (this.eventId, this.personId);
    }

    @JsonIgnore
    public void setInitialLoadCompleted (Boolean initialLoadCompleted){
        // The Boolean argument is unboxed into the primitive field.
        this.initialLoadCompleted = initialLoadCompleted;
    }

    public Boolean isInitialLoadCompleted (){
        return this.initialLoadCompleted;
    }

    public boolean isInitialReplicationCompleted (){
        return this.initialReplicationCompleted;
    }

    public void setInitialReplicationCompleted (boolean initialReplicationCompleted){
        this.initialReplicationCompleted = initialReplicationCompleted;
    }

    public String getEventImageLocalFileName () {
        return eventImageLocalFileName;
    }

    public void setEventImageLocalFileName (String eventImageLocalFileName) {
        this.eventImageLocalFileName = eventImageLocalFileName;
    }

    /**
     * Looks up the event image attachment in the device database and stores
     * the local blob file name for it.
     */
    @WorkerThread
    synchronized public void calculateEventImageFilePath ()
            throws DatabaseAccessException, DatabaseOperationException {
        // The method is synchronized on this event, so concurrent calls on the same event take
        // turns, including the lazy database open.
        final PrireRoDatabase deviceDatabase = this.getOrOpenDeviceDatabase ();
        // The attachment is looked up on the document whose id is the event id, using the name
        // built from the description's localized img value.
        final Attachment attachment = deviceDatabase.getAttachmentLocalDB (
                this.getEventId (), this.getEventImageDbAttachmentName ());

        if (attachment != null) {
            // Keeps only the last path segment of the attachment's content URL; a path
            // "/a/b/c.blob" stores "c.blob".
            this.setEventImageLocalFileName (new java.io.File (attachment.getContentURL ().getPath ()).getName ());
            try {
                // getContent returns a stream that is closed at once; IO and database errors from
                // that are caught, so the stored file name stays set.
                attachment.getContent ().close ();
            } catch (IOException e) {
            } catch (CouchbaseLiteException e) {
            }
        }
    }

    /**
     * Opens the event's local database on first use under a name derived by PrireRoApi from this
     * event and caches it; setDeviceDatabase can replace the cached instance.
     */
    protected PrireRoDatabase getOrOpenDeviceDatabase () throws DatabaseAccessException {
        if (this.deviceDatabase == null) {
            this.deviceDatabase = PrireRoApplication.getInstance().getDeviceServer()
                    .openDatabase(PrireRoApi.getEventLocalDatabaseName (this));
        }
        return this.deviceDatabase;
    }

    @NonNull
    public String getEventImageDbAttachmentName () {
        // Passes the localized img value from the description through UrlUtils.removeLeadingSlash
        // to form the attachment name.
        return UrlUtils.removeLeadingSlash (this.eventImageUrlEnding ());
    }

    public String getEventName () {
        // Looks up "title" in the description through TrHelper in the system language.
        return TrHelper.getInstance ().findWithSystemLanguage(
                "title", getEventDescription());
    }

    protected String eventImageUrlEnding () {
        return TrHelper.getInstance ().findWithSystemLanguage(
                "img", getEventDescription());
    }

    /**
     * Each constant's status string matches its own name exactly.
     */
    public enum EventTimeStatus {
        SELECTED ("SELECTED"),
        CURRENT ("CURRENT"),
        UPCOMING ("UPCOMING"),
        PAST ("PAST"),
        UNKNOWN ("UNKNOWN");
        private final String statusString;

        EventTimeStatus (String status) {
            this.statusString = status;
        }

        /**
         * Matching is exact and case-sensitive; null or any unmatched string, such as "current",
         * returns PAST rather than UNKNOWN.
         */
        public static EventTimeStatus fromString (String status) {
            for (EventTimeStatus eventTimeStatus : EventTimeStatus.values ()) {
                if (eventTimeStatus.statusString.equals(status)) {
                    return eventTimeStatus;
                }
            }
            return EventTimeStatus.PAST;
        }

        public String getStatusString () {
            return this.statusString;
        }
    }
}
