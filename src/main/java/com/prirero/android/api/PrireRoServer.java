/*
 * Gives one server, local or remote, a single API to create, open, delete and close databases. The
 * constructor fixes scheme, host and port, decides from the host whether the server is local, and
 * builds the shared request headers once. Local servers go straight to the Couchbase Lite manager.
 * Remote servers get HTTP requests through the application's OkHttp client, with URLs from
 * getUrlBuilder and headers from getRequestBuilder. openDatabase may call createDatabase for a
 * missing remote database, and both wrap I/O failures in DatabaseAccessException.
 */
package com.prirero.android.api;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.helpers.NetworkHelper;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;

public class PrireRoServer {

    /**
     * Both statics are read from the application singleton when the class is first loaded, so the
     * application must exist before any server is built.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final Manager mManager = mApp.getCouchbaseManager();

    protected final OkHttpClient mHttpClient = mApp.getHttpClient();
    protected final boolean mValidateSSL;
    protected final String mHost;
    protected final int mPort;
    protected final String mScheme;
    protected final boolean mLocal;
    protected final Headers mHttpHeaders;


    /**
     * URL.getPort() gives -1 when the URL names no port; the scheme's default port is taken then.
     */
    public PrireRoServer(final URL url) {
        this(url.getProtocol(), url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    }

    public PrireRoServer(final String scheme, final String host, final int port) {
        this(scheme, host, port, false, null);
    }

    public PrireRoServer(final String scheme, final String host, final int port, final boolean validateSSL) {
        this(scheme, host, port, validateSSL, null);
    }

    public PrireRoServer(final String scheme, final String host, final int port, final boolean validateSSL, final String customAuthKey) {
        mHost = host;
        mPort = port;
        mScheme = scheme;
        mValidateSSL = validateSSL;

        // Decided once from the host string; every later method branches on this flag between the
        // local manager and HTTP.
        mLocal = NetworkHelper.isLocalIpAddress(mHost);

        // Key precedence: an explicit customAuthKey wins. Otherwise the active event's key is
        // used, but only for a non-local host whose active event has a key. Local hosts without a
        // custom key send no key.
        final String authKey;
        if (customAuthKey != null) {
            authKey = customAuthKey;
        } else if (!mLocal && mApp.getActiveEvent() != null && mApp.getActiveEvent().hasAuthKey()) {
            authKey = mApp.getActiveEvent().getAuthKey();
        } else {
            authKey = null;
        }

        // Built once and reused for every request; gzip is always accepted, and X-Auth-Key is
        // added only when a key was found above.
        mHttpHeaders = authKey != null ?
                Headers.of("X-Auth-Key", authKey, "Accept-Encoding", "gzip")
                : Headers.of("Accept-Encoding", "gzip");
    }

    public boolean createDatabase(final String name) throws DatabaseAccessException {
        final boolean result;

        if (mLocal) {
            result = createLocalDatabase(name);
        } else {
            try {
                final String createDbUrl = getUrlBuilder()
                        .pathSegment(name)
                        .toUrlString();

                // Creation is a PUT with an empty JSON body to the database path. Only status 201
                // counts as created, so any other status, such as 200 or an error code, returns
                // false instead of throwing.
                final RequestBody body = RequestBody.create(MediaType.parse("application/json"), "");
                final Request req = getRequestBuilder()
                        .url(createDbUrl)
                        .put(body)
                        .build();


                final Response res = mHttpClient.newCall(req).execute();
                result = res.code() == 201;
                res.body().close();
            } catch (final IOException io) {
                // Only network failures become exceptions here; HTTP error statuses surface as a
                // false result.
                throw new DatabaseAccessException("Unable to connect to server", io);
            }
        }

        return result;
    }

    /**
     * The manager's getDatabase opens the database and creates it when absent. This method returns
     * true or throws; it never returns false.
     */
    public boolean createLocalDatabase(String name) throws DatabaseAccessException {
        boolean result = true;
        Manager mgr = mApp.getCouchbaseManager();
        Database database;
        try {
            database = mgr.getDatabase(name);
        } catch (CouchbaseLiteException e) {
            throw new DatabaseAccessException("Unable to create database: " + name, e);
        }
        if(database == null){
            throw  new DatabaseAccessException("Unable to create database: " + name);
        }
        return result;
    }


    /**
     * Local: deletes the database if the manager returns one, and reports true either way. Remote:
     * no request is sent and false is returned.
     */
    public boolean deleteDatabase(final String name) throws CouchbaseLiteException {
        final boolean result;
        if (mLocal) {
            final Database db = mManager.getDatabase(name, true);
            if (db != null) {
                db.delete();
            }
            result = true;
        } else {
            result = false;
        }

        // TODO: Add support for remote databases
        return result;
    }

    public Headers getHeaders() {
        return mHttpHeaders;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public boolean isLocal() {
        return mLocal;
    }

    /**
     * Opens without creating, so a missing database fails instead of being made.
     */
    public PrireRoDatabase openDatabase(final String name) throws DatabaseAccessException {
        return openDatabase(name, false);
    }

    public PrireRoDatabase openDatabase(final String name, final boolean create) throws DatabaseAccessException {
        final PrireRoDatabase database;

        if (mLocal) {
            database = openLocalDatabase(name, create);
        } else {
            try {
                final String dbUrl = getUrlBuilder()
                        .pathSegment(name)
                        .toUrlString();

                final Request req = getRequestBuilder()
                        .url(dbUrl)
                        .get()
                        .build();

                final Response res = mHttpClient.newCall(req).execute();

                // Example outcomes: 404 with create true sends the PUT through createDatabase and
                // ignores its result. 404 with create false, or any other non-200 code, throws
                // with the code and response text. 200 proceeds.
                if (create && res.code() == 404) {
                    createDatabase(name);
                } else if (res.code() != 200) {
                    throw new DatabaseAccessException("HTTP status code " + res.code() + ": " + res.body().string());
                }
                res.body().close();

                database = new PrireRoDatabase(this, name);

            } catch (final IOException io) {
                throw new DatabaseAccessException("Unable to connect to server", io);
            }
        }

        return database;
    }

    public PrireRoDatabase openLocalDatabase(final String name, final boolean create) throws DatabaseAccessException, IllegalStateException {
        Database db = null;
        try {
            // Without create, getExistingDatabase is used, so a missing database yields null
            // rather than a new one.
            if (!create) {
                db = mManager.getExistingDatabase(name);
            } else {
                db = mManager.getDatabase(name);
            }

            final PrireRoDatabase database;
            if (db != null) {
                database = new PrireRoDatabase(this, name);
            } else {
                // There was an error, throw an exception!
                throw new IllegalStateException("Unable to open database");
            }

            return database;
        } catch (final Exception e) {
            throw new DatabaseAccessException("Unable to connect to local DB: " + name, e);
        }
    }

    public void closeDatabase(PrireRoDatabase prireRoDatabase) {
        closeDatabase(prireRoDatabase.getDatabaseName());
    }

    /**
     * Matches by name among the currently open databases and closes only the first match; an
     * unknown or already closed name does nothing.
     */
    public void closeDatabase(String name) {
        for (Database db : mManager.allOpenDatabases()) {
            if (db.getName().equals(name)) {
                db.close();
                break;
            }
        }
    }

    /**
     * Every remote request starts from the constructor's shared headers, so the auth key and gzip
     * header apply to all of them.
     */
    Request.Builder getRequestBuilder() {
        return new Request.Builder().headers(mHttpHeaders);
    }

    /**
     * Base URL from the stored scheme, host and port. Callers append the database name as a path
     * segment, so the name "events" gives the path /events.
     */
    UrlBuilder getUrlBuilder() {
        return UrlBuilder.forHost(mScheme, mHost, mPort);
    }

}
