/*
 * Keeps a single cached copy of the "me" document from the local "dbdev-prirero" database, in the
 * static mInstance. getMeDocument loads that copy, or creates and stores it if the read fails. The
 * event, account and lock maps are changed in memory and written back with saveMeDocument. Events
 * are keyed by event ID, or by "eventId-personId" when two people share an event ID. Lock info is
 * keyed by event ID and person ID joined with no separator. initWithErlangMeDocument swaps in a
 * supplied document while keeping the stored revision.
 */
package com.prirero.android.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.annotation.WorkerThread;

import com.couchbase.lite.CouchbaseLiteException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.tasks.LocalDbTask.LocalDbException;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The model of the "me" couchdb doc. This doc stores the user's events, accounts, the last
 * event and the event locks.
 */
public class MeDocument extends PrireRoDocument {

    public static final String DOCUMENT_ID = "me";

    private static final long serialVersionUID = -4317172683510934104L;

    /**
     * Once set, getMeDocument returns this without touching the database. It is replaced only by
     * initWithErlangMeDocument.
     */
    protected static MeDocument mInstance;
    /**
     * Opened lazily by saveMeDocument on its first call; getMeDocument uses its own local handle
     * and does not set this.
     */
    protected static PrireRoDatabase mPrireRoDb;

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = MeDocument.class.getSimpleName();
    protected static final TrHelper mTrHelper = TrHelper.getInstance();

    //** Persisted **/
    @JsonProperty("events") Map<String, PrireRoEvent>        mEventMap;
    @JsonProperty("accounts") Map<String, AccountType> mAccounts;

    @JsonProperty("last_event") String mLastEventKey;
    /**
     * May be null after loading. Both storeLockCode and getLockInfo create it on demand.
     */
    @JsonProperty("locked_events") Map<String, LockedInfo> lockedEvents;

    /**
     * Check if the current user has any pre-existing event or account.
     *
     * @return whether any event or account is stored
     */
    public boolean hasEventsOrAccounts() {
        // Safe on a freshly created document, because both getters create empty maps instead of
        // returning null.
        return !getEvents().isEmpty() || !getAccounts().isEmpty();
    }

    /**
     * The cache is checked before the thread check, so callers on any thread get an already loaded
     * instance. Only a real load must happen off the main thread. Error codes: 1203 when the
     * database cannot be opened, 1220 when the read fails with an IOException, 1226 or 1225 when
     * creating the missing document fails.
     */
    @WorkerThread
    public static MeDocument getMeDocument() throws IllegalStateException, LocalDbTask.LocalDbException {
        if (mInstance != null) {
            return mInstance;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must be called from a non-ui thread.");
        }

        final PrireRoServer conn = mApp.getDeviceServer();
        if (conn == null) {
            throw new IllegalStateException("No CouchbaseConnection present.");
        }

        PrireRoDatabase prireRoDb;
        try {
            prireRoDb = conn.openDatabase("dbdev-prirero", true);
        } catch (DatabaseAccessException e) {
            throw new LocalDbException(1203, "general.startup_failed", e);
        }

        try {
            // Any DatabaseOperationException from this read is treated as "document missing", and
            // a new empty document with ID "me" is created and cached.
            mInstance = prireRoDb.get(MeDocument.class, DOCUMENT_ID);
        } catch (DatabaseOperationException e) {
            // The document doesn't exist yet, so create it.
            mInstance = new MeDocument();
            mInstance.setId(MeDocument.DOCUMENT_ID);

            try {
                prireRoDb.create(mInstance);
            } catch (DatabaseOperationException dbe) {
                throw new LocalDbException(1226, "general.startup_failed", dbe);
            } catch (IOException ioe) {
                throw new LocalDbException(1225, "general.startup_failed", ioe);
            }

        } catch (IOException e) {
            throw new LocalDbException(1220, "general.startup_failed", e);
        }

        return mInstance;
    }

    public static MeDocument getCachedMeDocument() {
        return mInstance;
    }

    /**
     * Replaces the current MeDocument with the given one, keeping the revision stored on disk.
     *
     * @param meDoc the document to store
     */

    public static void initWithErlangMeDocument(MeDocument meDoc) throws IllegalStateException, LocalDbException {
        // make sure the local instance is loaded
        getMeDocument();

        // set the erlang doc revision to the one saved on disk
        meDoc.setRevision(mInstance.getRevision());

        // The earlier getMeDocument call guarantees mInstance is loaded, so its revision can be
        // copied. The supplied document then becomes the cache and is written over the stored one.
        mInstance = meDoc;
        mInstance.saveMeDocument();
    }

    /**
     * Only code in this class can construct an instance; getMeDocument does so when the stored
     * document is missing.
     */
    private MeDocument() {
        // Explicitly forbidden to use this constructor!
    }

    /**
     * Chooses the map key for an event. Suppose the map holds "E1" for person "P1". Event E1/P1
     * gets "E1" from the first check. Event E1/P2 finds "E1" taken by another person and no
     * "E1-P2" entry, so it falls to the last line and gets "E1-P2". Event E2 with no entry gets
     * "E2". putEvent, removeEvent and setLastEvent all use this, so they agree on the key.
     */
    public String getEventLocalDatabaseKey(PrireRoEvent ev) {
        final Map<String, PrireRoEvent> map = getEvents();
        final String defaultKey = ev.getEventId();
        final String compoundKey = ev.getEventId() + "-" + ev.getPersonId();
        final String evId = ev.getEventId();
        final String pId = ev.getPersonId();

        if (map.containsKey(defaultKey) &&
                map.get(defaultKey).getPersonId().equals(pId)) {

            /* There's an event in the map, and its user id matches that of the one
             * we are looking up, so use the default key. */
            return defaultKey;
        }

        if (map.containsKey(compoundKey)) {
            /* A compound key exists already, so use that one. */
            return compoundKey;
        }

        if (!map.containsKey(evId)) {
            /* Neither key exists, so use the default key. */
            return defaultKey;
        }

        /* The key exists in the map, but the cached user id is different
         * than the one associated with the event argument, so use the compound key. */
        return compoundKey;
    }

    @JsonIgnore
    public Map<String, PrireRoEvent> getEvents() {
        // Created on first access as a LinkedHashMap, so this never returns null and iteration
        // follows insertion order.
        if (mEventMap == null) {
            mEventMap = new LinkedHashMap<>();
        }

        return mEventMap;
    }

    @JsonIgnore
    public Map<String, AccountType> getAccounts() {
        if (mAccounts == null) {
            mAccounts = new LinkedHashMap<>();
        }

        return mAccounts;
    }

    @JsonIgnore
    public PrireRoEvent getLastEvent() {
        // Returns null when no last event is set or when its key no longer exists in the map.
        return getEvents().get(mLastEventKey);
    }

    @JsonIgnore
    public void putEvent(PrireRoEvent ev) {
        // An event that resolves to an existing key replaces the stored entry. The change stays in
        // memory until saveMeDocument runs.
        getEvents().put(getEventLocalDatabaseKey(ev), ev);
    }

    /**
     * Both event databases are deleted before the map changes, so an exception from deletion
     * leaves the map untouched. The last-event key is cleared only if it pointed at this event.
     * The "last_seq" preference entry under the same key is dropped. Nothing is saved here.
     */
    @JsonIgnore
    public void removeEvent(PrireRoEvent ev) throws CouchbaseLiteException {
        mApp.getDeviceServer().deleteDatabase(PrireRoApi.getEventLocalDatabaseName(ev));
        mApp.getDeviceServer().deleteDatabase(PrireRoApi.getEventSettingsDatabaseName(ev));

        String eventKey = getEventLocalDatabaseKey(ev);
        getEvents().remove(eventKey);

        if (eventKey.equals(mLastEventKey)) {
            mLastEventKey = null;
        }

        SharedPreferences prefs = mApp.getSharedPreferences("last_seq", Context.MODE_PRIVATE);
        prefs.edit().remove(eventKey).apply();
    }

    /**
     * @param ev the {@link com.prirero.android.models.PrireRoEvent} to check
     * @return whether the given event is in the MeDocument's list of events
     */
    public boolean eventExists(PrireRoEvent ev) {
        return getEvents() != null && getEvents().containsValue(ev);
    }

    /**
     * A linear scan that returns the first event matching both IDs, or null when none matches.
     */
    public PrireRoEvent getEvent(String eventId, String pid) {
        PrireRoEvent ev = null;

        for (Iterator<PrireRoEvent> iterator = getEvents().values().iterator(); iterator.hasNext();) {
            PrireRoEvent event = iterator.next();
            if (event.getEventId().equals(eventId) && event.getPersonId().equals(pid)) {
                ev = event;
                break;
            }
        }

        return ev;
    }

    /**
     * Synchronizing on the application object serializes this put-and-save with the third-party
     * variant below. An existing account with the same email is replaced.
     */
    public void storeEmailAccount(String email, String token) throws LocalDbException {
        synchronized (mApp) {
            getAccounts().put(email, AccountType.createEmailAccount(email, token));
            saveMeDocument();
        }
    }

    public void storeThirdPartyLoginAccount(String id, String endpoint, Map<String, String> credentials) throws LocalDbException {
        synchronized (mApp) {
            getAccounts().put(id, AccountType.createThirdPartyLoginAccount(id, endpoint, credentials));
            saveMeDocument();
        }
    }

    public void storeLockCode(PrireRoEvent event, LockedInfo lockedInfo) throws LocalDbException {
        if (lockedEvents == null) {
            lockedEvents = new LinkedHashMap<>();
        }

        // Unlike the events map, the key has no separator, e.g. event "E1" and person "P1" give
        // "E1P1". The whole document is saved immediately.
        lockedEvents.put(event.getEventId() + event.getPersonId(), lockedInfo);
        saveMeDocument();
    }

    /**
     * Returns null when no lock has been stored for the event. An empty map created here is not
     * saved.
     */
    public LockedInfo getLockInfo(PrireRoEvent event) throws LocalDbException {
        if (lockedEvents == null) {
            lockedEvents = new LinkedHashMap<>();
        }

        return lockedEvents.get(event.getEventId() + event.getPersonId());
    }

    /**
     * Writes this object, not mInstance, but still requires a loaded instance. It uses create for
     * a new document and update otherwise. On a DatabaseOperationException it re-reads the stored
     * document so that both versions can be logged, then throws code 1226. An IOException becomes
     * code 1225.
     */
    public void saveMeDocument() throws LocalDbException, IllegalStateException, IllegalArgumentException {
        if (mInstance == null) {
            throw new IllegalStateException("Failed to locate current document instance");
        }

        if (Looper.myLooper() != null && Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalArgumentException("This method must be called from a non-ui thread.");
        }

        if (mPrireRoDb == null) {
            final PrireRoServer conn = mApp.getDeviceServer();
            if (conn == null) {
                throw new IllegalStateException("No CouchbaseConnection present.");
            }

            try {
                mPrireRoDb = conn.openDatabase("dbdev-prirero", true);
            } catch (DatabaseAccessException e) {
                throw new LocalDbException(
                        1203, "general.startup_failed", e);
            }
        }

        try {
            if (isNew()) {
                mPrireRoDb.create(this);
            } else {
                mPrireRoDb.update(this);
            }
        } catch (DatabaseOperationException dbe) {

            MeDocument dbMeDoc = null;
            try {
                dbMeDoc = mPrireRoDb.get(MeDocument.class, MeDocument.DOCUMENT_ID);
            } catch (IOException e) {
                PrireRoLog.e(TAG, "Unable to get me doc from db for error logging", e);
            }
            PrireRoLog.e(TAG, "app's Me Doc: " + this + "\n, Me doc from DB" + dbMeDoc, dbe);

            throw new LocalDbException(1226, "general.startup_failed", dbe);
        } catch (IOException ioe) {
            throw new LocalDbException(1225, "general.startup_failed", ioe);
        }
    }

    @JsonIgnore
    public void setLastEvent(final PrireRoEvent ev) {
        // The key is computed the same way putEvent computes it, so getLastEvent finds the entry
        // the event was stored under.
        mLastEventKey = getEventLocalDatabaseKey(ev);
    }

    @JsonIgnore
    public void setLastEventKey(String key) {
        mLastEventKey = key;
    }

    @Override
    public String toString() {
        // Only the ID, revision, events and last-event key are printed; accounts and lock info are
        // left out of logs.
        return MoreObjects.toStringHelper(this)
                .add("Id", getId())
                .add("Revision", getRevision())
                .add("mEventMap", mEventMap)
                .add("mLastEventKey", mLastEventKey)
                .toString();
    }

    /**
     * The account type. Currently there are two known types:
     * 1. Email: uses the email address as account name (id) and stores a token.
     * 2. Third party client login: stores an endpoint and credentials.
     */
    public static class AccountType implements Serializable {

        /**
         * createEmailAccount fills id, type and token; createThirdPartyLoginAccount fills id,
         * type, endpoint and credentials. Neither factory sets expired, so it starts false.
         */
        @JsonProperty("id")           public String id;
        @JsonProperty("type")         public String type;
        @JsonProperty("token")        public String token;
        @JsonProperty("endpoint")     public String endpoint;
        @JsonProperty("credentials")  public Map<String, String> credentials;
        @JsonProperty("expired")      public boolean expired;

        @JsonIgnore
        public Type getType() {
            // A null or unrecognised type string gives Unknown instead of failing.
            return Type.fromString(type);
        }

        public static AccountType createEmailAccount(String email, String token) {
            AccountType accountType = new AccountType();
            accountType.type = "email";
            accountType.id = email;
            accountType.token = token;

            return accountType;
        }

        public static AccountType createThirdPartyLoginAccount(String id, String endpoint,
                                                               Map<String, String> credentials) {
            AccountType accountType = new AccountType();
            accountType.type = "third_party_client";
            accountType.id = id;
            accountType.endpoint = endpoint;
            accountType.credentials = credentials;

            return accountType;
        }

        public static enum Type implements Serializable {
            Email("email"),
            ThirdPartyClient("third_party_client"),
            Unknown("unknown");

            public String id;

            Type(String id) {
                this.id = id;
            }

            /**
             * The lookup compares against each constant's id string, not the enum name, so
             * "third_party_client" matches ThirdPartyClient. A null argument matches nothing and
             * returns Unknown.
             */
            public static Type fromString(String type) {
                for (Type t : Type.values()) {
                    if (t.id.equals(type)) {
                        return t;
                    }
                }

                return Unknown;
            }
        }
    }
}
