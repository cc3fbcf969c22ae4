/*
 * Stores and reads CouchDB-style documents in one named database, which lives either in an
 * embedded Couchbase Lite store or on a remote server reached over HTTP with OkHttp. Most
 * operations check mServer.isLocal() and take one of two paths. The local path works on the
 * Couchbase Lite Database opened in the constructor, or on a cblite URL that a Couchbase Lite
 * router answers. The remote path builds a request from the server's request builder and a URL
 * made of the server base plus the database name. Jackson maps each result into a PrireRoDocument,
 * a Map or a type the caller chooses.
 */
package com.prirero.android.api;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Misc;
import com.couchbase.lite.internal.Body;
import com.couchbase.lite.internal.RevisionInternal;
import com.couchbase.lite.router.ListRouter;
import com.couchbase.lite.router.Router;
import com.couchbase.lite.router.URLConnection;
import com.couchbase.lite.router.URLStreamHandlerFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.patched.RemoteBufferedInputStream;
import com.prirero.android.utils.ObjectMapperFactory;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PrireRoDatabase {

    /**
     * Resolved once when the class loads and shared by every instance; the Couchbase manager and
     * the HTTP client both come from this application object.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * Content type of every request body this class sends, including the raw bytes forwarded by
     * getStream and getObject.
     */
    protected static final MediaType mJsonMediaType = MediaType.parse("application/json");
    protected static final Manager mManager = mApp.getCouchbaseManager();
    protected static final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();

    static {
        // Runs once at class load, before any instance exists, so the cblite URLs built in
        // getRequestLocal can be opened with new URL(...).
        URLStreamHandlerFactory.registerSelfIgnoreError();
    }

    /**
     * Appended by getUrlBuilder as the first path segment after the server base, so every remote
     * URL and every routed local URL points into this database.
     */
    protected final String mDatabaseName;
    /**
     * Null when the server is remote, or when opening the local database threw; methods that read
     * it directly need a local server.
     */
    protected final Database mLocalDatabase;
    protected final OkHttpClient mHttpClient;
    protected final PrireRoServer mServer;

    /**
     * The database is opened only for a local server, and any exception from the manager is
     * dropped, so construction itself never fails on a bad database name.
     */
    public PrireRoDatabase(PrireRoServer server, String databaseName) {
        mDatabaseName = databaseName;
        mHttpClient = mApp.getHttpClient();
        mServer = server;

        Database db = null;

        try {
            if (mServer.isLocal()) {
                db = mManager.getDatabase(mDatabaseName);
            }
        } catch (Exception e) {
        }

        mLocalDatabase = db;
    }

    /**
     * Reads the embedded store directly and does not check isLocal, so it works only when
     * mLocalDatabase was opened.
     */
    public long getLastSequenceNumber() {
        return mLocalDatabase.getLastSequenceNumber();
    }

    public PrireRoDocument create(PrireRoDocument doc) throws DatabaseOperationException,
            IOException {
        if (mServer.isLocal()) {
            doc = createDocumentLocal(doc);
        } else {
            String json = mMapper.writeValueAsString(doc);
            final JsonNode node;
            // A null id sends a POST so the server picks the id; any other id, even an empty one,
            // is sent by PUT to that id.
            if (doc.getId() == null) {
                node = createDocument(json);
            } else {
                node = createDocument(doc.getId(), json);
            }

            // Both create requests answer with JSON holding id and rev fields, which are copied
            // back so the caller's object can be updated or deleted later.
            doc.setId(node.get("id").asText());
            doc.setRevision(node.get("rev").asText());
        }

        return doc;
    }

    public Map<String, Object> create(Map<String, Object> doc) throws DatabaseOperationException,
            IOException {
        if (mServer.isLocal()) {
            doc = createDocumentLocal(doc);
        } else {
            String json = mMapper.writeValueAsString(doc);
            final JsonNode node;
            // Unlike the PrireRoDocument overload, an empty _id also counts as absent here and
            // goes by POST.
            if (Strings.isNullOrEmpty((String) doc.get("_id"))) {
                node = createDocument(json);
            } else {
                node = createDocument((String)doc.get("_id"), json);
            }

            doc.put("_id", node.get("id").asText());
            doc.put("_rev", node.get("rev").asText());
        }

        return doc;
    }

    /**
     * POSTs to the database URL itself and accepts only 201; any other code becomes a
     * DatabaseOperationException carrying the response body text.
     */
    private JsonNode createDocument(String json) throws DatabaseOperationException, IOException {
        RequestBody body = RequestBody.create(mJsonMediaType, json);
        String docUrl = getUrlBuilder().toUrlString();

        Request req = mServer.getRequestBuilder()
                .url(docUrl)
                .post(body)
                .build();

        Response res;
        try {
            res = mHttpClient.newCall(req).execute();
        } catch (IOException e) {
            throw new DatabaseOperationException("Unable to perform create request", e);
        }

        if (res.code() != 201) {
            throw new DatabaseOperationException("Status code " + res.code() + ": "
                    + res.body().string());
        }

        // The reply is parsed as a tree, so create can read its id and rev fields whatever else
        // the server includes.
        return mMapper.readValue(res.body().byteStream(), JsonNode.class);
    }

    /**
     * PUTs to database/docId; like the POST variant, it accepts only 201, so an existing document
     * with that id is reported through the status code and body.
     */
    private JsonNode createDocument(String docId, String json)
            throws DatabaseOperationException, IOException {
        RequestBody body = RequestBody.create(mJsonMediaType, json);
        String docUrl = getUrlBuilder()
                .pathSegment(docId)
                .toUrlString();

        Request req = mServer.getRequestBuilder()
                .url(docUrl)
                .put(body).build();

        Response res;
        try {
            res = mHttpClient.newCall(req).execute();
        } catch (IOException e) {
            throw new DatabaseOperationException("Unable to perform create request", e);
        }

        if (res.code() != 201) {
            throw new DatabaseOperationException("Status code " + res.code() + ": "
                    + res.body().string());
        }

        return mMapper.readValue(res.body().byteStream(), JsonNode.class);
    }

    private PrireRoDocument createDocumentLocal(PrireRoDocument doc)
            throws DatabaseOperationException {
        String id;
        String rev = null;
        boolean isDeleted;

        // The document is turned into a tree first so its _id, _rev and _deleted fields can be
        // read without knowing the PrireRoDocument accessors behind them.
        JsonNode node = mMapper.convertValue(doc, JsonNode.class);
        // path() on a missing field gives a node whose asText() is empty, so a document with no
        // _id reaches the empty-string branch below rather than the null one.
        id = node.path("_id").asText();
        if (node.has("_rev")) {
            rev = node.path("_rev").asText();
        }
        isDeleted = node.path("_deleted").asBoolean(false);

        // An id that is absent or empty is replaced by a generated UUID, and that id is written
        // back to doc after the save.
        if (id == null || id.length() == 0) {
            id = Misc.CreateUUID();
        }

        try {
            // The stored body is the whole converted tree, so _id, _rev and _deleted stay in it as
            // given.
            Body docBody = new Body(mMapper.convertValue(node, Map.class));
            // The revision id is left null and the current _rev is passed separately to
            // putRevision, which stores the new revision with the id it returns.
            RevisionInternal revision = new RevisionInternal(id, null, isDeleted);
            revision.setBody(docBody);

            final RevisionInternal result = mLocalDatabase.putRevision(revision, rev, false);

            // The ids come from the stored result, not the input, so doc now carries the generated
            // UUID and the new revision id.
            doc.setId(result.getDocID());
            doc.setRevision(result.getRevID());

            return doc;
        } catch (CouchbaseLiteException cb) {
            throw new DatabaseOperationException("Unable to save document", cb);
        } catch (Exception e) {
            throw new DatabaseOperationException("Unable to create document", e);
        }
    }

    private Map<String, Object> createDocumentLocal(Map<String, Object> doc)
            throws DatabaseOperationException {
        String id;
        String rev;
        boolean isDeleted;

        // A missing _id or _rev gives null; a null rev is passed to putRevision as the previous
        // revision.
        id = (String)doc.get("_id");
        rev = (String)doc.get("_rev");
        // parseBoolean returns false for null, so a map without _deleted stores a normal revision.
        isDeleted = Boolean.parseBoolean((String)doc.get("_deleted"));

        if (id == null || id.length() == 0) {
            id = Misc.CreateUUID();
        }

        Map<String, Object> newDoc;

        try {
            Body docBody = new Body(doc);
            RevisionInternal revision = new RevisionInternal(id, null, isDeleted);
            revision.setBody(docBody);
            RevisionInternal result = mLocalDatabase.putRevision(revision, rev, false);
            // The caller receives the properties of the stored revision as a new map, not the map
            // it passed in.
            newDoc = result.getProperties();
        } catch (CouchbaseLiteException cb) {
            throw new DatabaseOperationException("Unable to save document", cb);
        } catch (Exception e) {
            throw new DatabaseOperationException("Unable to create document", e);
        }

        return newDoc;
    }

    public void delete(PrireRoDocument prireRoDoc) throws DatabaseOperationException, IOException {
        delete(prireRoDoc.getId());
    }

    public void delete(String docId) throws DatabaseOperationException, IOException {
        if (mServer.isLocal()) {
            // Both the local and the remote branch use a soft delete, which stores a revision
            // marked _deleted.
            deleteLocal(docId, true);
        } else {
            delete(docId, true);
        }
    }

    /**
     * A hard delete sends DELETE with the current rev as parameter and requires exactly 200; a soft
     * delete fetches the current body so update() has its _id and _rev.
     */
    public void delete(String docId, boolean soft) throws DatabaseOperationException, IOException {
        if (!soft) {
            // The current rev is fetched first through get, which follows the same local or remote
            // choice as every other call.
            String rev = (String) get(Map.class, docId).get("_rev");
            String docUrl = getUrlBuilder().pathSegment(docId).queryParam("rev", rev).toUrlString();
            Request req = mServer.getRequestBuilder()
                    .url(docUrl)
                    .delete()
                    .build();

            Response res;
            try {
                res = mHttpClient.newCall(req).execute();
            } catch (IOException e) {
                throw new DatabaseOperationException("Unable to perform delete request", e);
            }

            if (res.code() != 200) {
                throw new DatabaseOperationException("Status code " + res.code()
                        + ": " + res.body().string());
            }
        } else {
            // The fetched map already holds _id and _rev, so update passes its null checks and
            // stores the _deleted revision as the next one after the current rev.
            Map<String, Object> obj = get(Map.class, docId);
            obj.put("_deleted", true);
            update(obj);
        }
    }

    public void deleteLocal(String docId, boolean soft)
            throws DatabaseOperationException, IOException {
        // A hard delete goes through deleteLocalDocument, and a false return is reported as not
        // found.
        if (!soft) {
            try {
                boolean deleted = mLocalDatabase.deleteLocalDocument(docId);
                if (!deleted) {
                    throw new DatabaseOperationException("Unable to delete document "
                            + docId
                            + ": not found");
                }
            } catch (CouchbaseLiteException cb) {
                throw new DatabaseOperationException("Failed to delete document", cb);
            }
        } else {
            // The current revision is loaded with its body so its properties, including _rev, can
            // be resubmitted below.
            RevisionInternal rev = mLocalDatabase.getDocument(docId,
                    null,
                    true);

            if (rev == null) {
                throw new DatabaseOperationException("Unable to delete document "
                        + docId
                        + ": not found");
            }

            // Putting _deleted on the loaded properties keeps _rev, which updateDocumentLocal uses
            // as the parent of the deletion revision.
            Map<String, Object> doc = rev.getProperties();
            doc.put("_deleted", true);

            updateDocumentLocal(docId, doc);
        }
    }

    public <T> T get(Class<T> klass, String docId)
            throws DatabaseOperationException, IOException {

        String docUrl;
        Request req;
        Object result;

        // Local reads go through getLocal, which throws when there is no current revision.
        if (mServer.isLocal()) {
            result = getLocal(klass, docId);
        } else {
            docUrl = getUrlBuilder()
                    .pathSegment(docId)
                    .toUrlString();

            req = mServer.getRequestBuilder()
                    .url(docUrl)
                    .get()
                    .build();

            Response res;
            try {
                res = mHttpClient.newCall(req).execute();
            } catch (IOException e) {
                throw new DatabaseOperationException("Unable to perform get request", e);
            }

            // Only 200 counts as found; any other code, such as 404 for a missing id, throws with
            // the response text.
            if (res.code() != 200) {
                throw new DatabaseOperationException("Status code " + res.code() + ": "
                        + res.body().string());
            }

            // The body is mapped straight into klass, so a Map.class call returns every field,
            // including _id and _rev.
            result = mMapper.readValue(res.body().byteStream(), klass);
        }

        return (T)result;
    }

    public InputStream getAttachment(String docId, String attachmentId) throws IOException {
        InputStream attachment;

        // The remote URL is database/docId/attachmentId, and only 200 is accepted.
        if (mServer.isLocal()) {
            attachment = getAttachmentLocal(docId, attachmentId);
        } else {
            String docUrl = getUrlBuilder()
                    .pathSegment(docId)
                    .pathSegment(attachmentId)
                    .toUrlString();

            Request req = mServer.getRequestBuilder()
                    .url(docUrl)
                    .get()
                    .build();

            Response res = mHttpClient.newCall(req).execute();
            if (res.code() != 200) {
                throw new DatabaseOperationException("Status code " + res.code() + ": "
                        + res.body().string());
            }

            // The stream comes straight from the HTTP response, so the caller must read and close
            // it to release the connection.
            attachment = new BufferedInputStream(res.body().byteStream());
        }
        return attachment;
    }

    public InputStream getAttachmentLocal(String docId, String attachmentId) throws IOException {
        InputStream ims;
        try {
            RevisionInternal revision = mLocalDatabase.getDocument(docId,
                    null,
                    true);
            if (revision == null) {
                throw new DatabaseOperationException("Document not found");
            }

            // The document was checked to exist above; the attachment is then read from its
            // current revision through the public document API.
            Attachment attachment = mLocalDatabase.getDocument(docId).getCurrentRevision()
                    .getAttachment(attachmentId);
            ims = attachment.getContent();
        } catch (CouchbaseLiteException cb) {
            throw new DatabaseOperationException("Attachment not found", cb);
        }
        return ims;
    }

    public  Attachment getAttachmentLocalDB(String docId, String attachmentId)
            throws DatabaseOperationException {
        Attachment attachment;
        try {
            RevisionInternal revision = mLocalDatabase.getDocument(docId,
                    null,
                    true);
            if (revision == null) {
                throw new DatabaseOperationException("Document not found: " + docId);
            }

            mLocalDatabase.getAttachment(revision, attachmentId); // throws (404) when there is none
            // Only reached after the lookup above passed, so the attachment exists on the current
            // revision.
            attachment = mLocalDatabase.getDocument(docId).getCurrentRevision()
                    .getAttachment(attachmentId);
        } catch (CouchbaseLiteException cb) {
            throw new DatabaseOperationException("Attachment not found. Doc: " + docId, cb);
        }
        return attachment;
    }

    public <T> T getDatabaseInfo(Class<T> klass) throws IOException {
        Object databaseInfo;

        if (mServer.isLocal()) {
            databaseInfo = getDatabaseInfoLocal(klass);
        } else {
            String docUrl = getUrlBuilder()
                    .toUrlString();

            Request req = mServer.getRequestBuilder()
                    .url(docUrl)
                    .get()
                    .build();

            Response res = mHttpClient.newCall(req).execute();
            if (res.code() != 200) {
                throw new DatabaseOperationException("Status code " + res.code() + ": "
                        + res.body().string());
            }

            // A GET on the database URL returns the server's database info, mapped into klass the
            // same way the local map is.
            databaseInfo = mMapper.readValue(res.body().byteStream(), klass);
        }
        return (T)databaseInfo;
    }

    public <T> T getDatabaseInfoLocal(Class<T> klass) throws IOException {

        Map<String, Object> result = new HashMap<String, Object>();
        // The map is built with the field names of a CouchDB database info response, so klass can
        // be the same type the remote branch fills.
        int num_docs = mLocalDatabase.getDocumentCount();
        long update_seq = mLocalDatabase.getLastSequenceNumber();
        // getStartTime() is multiplied by 1000 before it is stored; for example, 1500 is stored as
        // 1500000.
        long instanceStartTimeMicroseconds = mLocalDatabase.getStartTime() * 1000L;

        result.put("db_name", mLocalDatabase.getName());
        result.put("db_uuid", mLocalDatabase.publicUUID());
        result.put("doc_count", num_docs);
        result.put("update_seq", update_seq);
        result.put("disk_size", mLocalDatabase.totalDataSize());
        result.put("instance_start_time", instanceStartTimeMicroseconds);

        return mMapper.convertValue(result, klass);
    }

    public String getDatabaseName() {
        return mDatabaseName;
    }

    public Database getDatabase() {
        return mLocalDatabase;
    }

    public String getHost() {
        return mServer.getHost();
    }

    public <T> T getLocal(Class<T> klass, String docId)
            throws DatabaseOperationException {
        RevisionInternal revision = mLocalDatabase.getDocument(docId,
                null,
                true);
        if (revision == null) {
            throw new DatabaseOperationException("Document not found");
        }

        // The properties of the current revision, including _id and _rev, are mapped into klass.
        return mMapper.convertValue(revision.getProperties(), klass);
    }

    public URLConnection getRequestLocal(UrlBuilder builder,
                                         String method,
                                         InputStream data,
                                         Map<String, String> headers) throws IOException {
        // Switch the scheme so the request is handled by the embedded Couchbase Lite router
        String requestUrl = builder
                .toUrlString()
                .replaceFirst("https", "http")
                .replaceFirst("http", "cblite");

        URL url = new URL(requestUrl);

        URLConnection conn = (URLConnection) url.openConnection();
        // Output is enabled for every method, so the router can write a response body into the
        // connection.
        conn.setDoOutput(true);
        conn.setRequestMethod(method);

        if (headers != null) {
            for (Map.Entry<String, String> entry: headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // Server headers are set after the caller's headers, so a server header with the same name
        // overwrites the caller's value.
        Headers serverHeaders = mServer.getHeaders();
        for (String serverHeader: serverHeaders.names()) {
            conn.setRequestProperty(serverHeader, serverHeaders.get(serverHeader));
        }

        // A non-null stream is handed to the connection as the request body, which the router
        // reads during start().
        if (data != null) {
            conn.setDoInput(true);
            conn.setRequestInputStream(data);
        }

        // The router handles the request against mManager; callers then read the status and body
        // from conn, so they are in place once start() and stop() return.
        Router rt = new ListRouter(mManager, conn);
        rt.start();
        rt.stop();

        // The caller's stream is closed here because the router has already consumed it.
        if (data != null) {
            data.close();
        }
        return conn;
    }

    public InputStream getStream(UrlBuilder builder,
                                 String method,
                                 InputStream data,
                                 Map<String, String> headers) throws IOException {

        InputStream stream;
        if (mServer.isLocal()) {
            stream = getStreamLocal(builder, method, data, headers);
        } else {

            // The caller's builder is used as is, so it must already hold the database segment
            // when the request targets this database.
            String requestUrl = builder.toUrlString();

            RequestBody body = null;
            if (data != null) {
                // The stream's bytes are sent as the body, as the local path hands them to the
                // Router.
                body = RequestBody.create(mJsonMediaType, ByteStreams.toByteArray(data));
                data.close();
            }

            // The caller's headers are added to the server's, as the local path sends both.
            Headers.Builder headerBuilder = mServer.getHeaders().newBuilder();
            if (headers != null) {
                for (Map.Entry<String, String> entry: headers.entrySet()) {
                    headerBuilder.add(entry.getKey(), entry.getValue());
                }
            }

            Request req = mServer.getRequestBuilder()
                    .url(requestUrl)
                    .method(method, body)
                    .headers(headerBuilder.build())
                    .build();

            // No status code is checked in this branch; the body stream is returned for any
            // response.
            Response res = mHttpClient.newCall(req).execute();

            stream = new BufferedInputStream(res.body().byteStream());
        }
        return stream;
    }

    public Object getObject(UrlBuilder builder,
                            String method,
                            InputStream data,
                            Map<String, String> headers) throws IOException {
        // RawObjectTypeReference keeps the parsed JSON as plain maps, lists and scalar values.
        return getObject(builder, method, data, headers, new RawObjectTypeReference());
    }

    public <T> T getObject(UrlBuilder builder,
                                    String method,
                                    InputStream data,
                                    Map<String, String> headers,
                                    TypeReference<T> typeReference) throws IOException {
        T result;
        if (mServer.isLocal()) {
            result = getObjectLocal(builder, method, data, headers, typeReference);
        } else {

            String requestUrl = builder.toUrlString();

            RequestBody body = null;
            if (data != null) {
                body = RequestBody.create(mJsonMediaType, ByteStreams.toByteArray(data));
                data.close();
            }

            Headers.Builder headerBuilder = mServer.getHeaders().newBuilder();
            if (headers != null) {
                for (Map.Entry<String, String> entry: headers.entrySet()) {
                    headerBuilder.add(entry.getKey(), entry.getValue());
                }
            }

            Request req = mServer.getRequestBuilder()
                    .url(requestUrl)
                    .method(method, body)
                    .headers(headerBuilder.build())
                    .build();

            Response res = mHttpClient.newCall(req).execute();

            // Any parse error is printed and the method returns null; the finally block closes the
            // stream on success and on failure, including after the return inside try.
            ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
            InputStream is = new BufferedInputStream(res.body().byteStream());
            try {
                result = mapper.readValue(is, typeReference);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                is.close();
            }
            result = null;
        }
        return result;
    }

    public InputStream getStreamLocal(UrlBuilder builder,
                                      String method,
                                      InputStream data,
                                      Map<String, String> headers) throws IOException {

        URLConnection conn = getRequestLocal(builder, method, data, headers);

        int responseCode = conn.getResponseCode();

        // Codes 200 through 399 are accepted; for example, 404 throws an IOException with the
        // router's JSON body, or with the status message when there is no body.
        if (responseCode < 200 || responseCode >= 400) {

            String s = (conn.getResponseBody() != null) ?
                    conn.getResponseBody().getJSONString() : conn.getResponseMessage();
            throw new IOException("Unable to " + method + " url: "
                            + builder.toUrlString() + ". Code: " + responseCode
                            + ", response: " + s);
        }

        // A body already held by the router is served from its JSON bytes; otherwise the raw
        // connection stream is wrapped.
        return conn.getResponseBody() == null
                ? RemoteBufferedInputStream.fromURLConnection(conn)
                : new ByteArrayInputStream(conn.getResponseBody().getJson());
    }

    public Object getObjectLocal(UrlBuilder builder,
                                 String method,
                                 InputStream data,
                                 Map<String, String> headers) throws IOException {
        return getObjectLocal(builder, method, data, headers, new RawObjectTypeReference());
    }

    public <T> T getObjectLocal(UrlBuilder builder,
                                 String method,
                                 InputStream data,
                                 Map<String, String> headers,
                                 TypeReference<T> typeReference) throws IOException {

        URLConnection conn = getRequestLocal(builder, method, data, headers);
        // The request runs first, then getResponseObject applies the same status check and mapping
        // as for any local connection.
        return getResponseObject(conn, typeReference);
    }

    public Object getResponseObject(URLConnection conn) throws IOException {
        return getResponseObject(conn, new RawObjectTypeReference());
    }

    public <T> T getResponseObject(URLConnection conn,
                                   TypeReference<T> typeReference) throws IOException {
        int responseCode = conn.getResponseCode();

        if (responseCode < 200 || responseCode >= 400) {
            String s = (conn.getResponseBody() != null) ?
                    conn.getResponseBody().getJSONString() : conn.getResponseMessage();
            throw new IOException("Unable to " + conn.getRequestMethod() + " url: "
                    + conn.getURL().toString() + ". Code: " + responseCode
                    + ", response: " + s);
        }

        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

        // The router may already hold a parsed object; using it avoids serialising to bytes and
        // parsing again.
        Object responseObject = conn.getResponseBody() != null ? conn.getResponseBody().getObject() : null;
        if (responseObject != null) {
            // With RawObjectTypeReference, getType() is Object.class, so the router's object is
            // returned unchanged; any other type goes through convertValue.
            return (T)((typeReference.getType() == Object.class) ? responseObject
                    : mapper.convertValue(responseObject, typeReference));
        }

        // When there is no parsed object, the JSON bytes or the raw connection stream are parsed
        // instead.
        InputStream is = (conn.getResponseBody() == null)
                ? RemoteBufferedInputStream.fromURLConnection(conn)
                : new ByteArrayInputStream(conn.getResponseBody().getJson());

        try {
            return mapper.readValue(is, typeReference);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null)
                is.close();
        }
        return null;
    }
    public int getPort() {
        return mServer.getPort();
    }

    public void replaceUUIDs() {
        // Does nothing without an embedded database; any reflection failure is rethrown unchecked
        // as IllegalStateException.
        if (mLocalDatabase != null) {
            // Protected in Couchbase Lite 1.4.1, so called through reflection.
            try {
                Method replaceUUIDs = Database.class.getDeclaredMethod("replaceUUIDs");
                // Needed because the method is not public, so invoke would otherwise throw
                // IllegalAccessException.
                replaceUUIDs.setAccessible(true);
                replaceUUIDs.invoke(mLocalDatabase);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public PrireRoDocument update(PrireRoDocument doc) throws DatabaseOperationException,
            IOException {
        String id = doc.getId();
        String rev = doc.getRevision();

        // Both are required because the new revision must name the revision it replaces; use
        // create for a document with no id.
        if (id == null || rev == null) {
            throw new DatabaseOperationException("Error updating document: Id and rev must not be null");
        }

        // Both branches return JSON with a rev field: the remote server's reply, or the map that
        // updateDocumentLocal builds in the same shape.
        JsonNode json = mServer.isLocal()
                ? updateDocumentLocal(id, mMapper.convertValue(doc, Map.class))
                : updateDocument(id, mMapper.writeValueAsString(doc));

        // Only the revision changes, so the same object can be updated again at once without
        // fetching it.
        doc.setRevision(json.get("rev").asText());
        return doc;
    }

    public Map<String, Object> update(Map<String, Object> doc) throws DatabaseOperationException,
            IOException {
        String id = (String) doc.get("_id");
        String rev = (String) doc.get("_rev");

        if (id == null || rev == null) {
            throw new DatabaseOperationException("Error updating document: Id and rev must not be null");
        }

        JsonNode json = mServer.isLocal()
                ? updateDocumentLocal(id, mMapper.convertValue(doc, Map.class))
                : updateDocument(id, mMapper.writeValueAsString(doc));

        // The new rev is written into the caller's map, so a later update or soft delete through
        // this map uses the current revision.
        doc.put("_rev", json.get("rev").asText());
        return doc;
    }

    /**
     * PUTs the full document to database/docId; the body must carry the current _rev for the
     * server to store it as the next revision.
     */
    private JsonNode updateDocument(String docId, String json)
            throws DatabaseOperationException, IOException {
        RequestBody body = RequestBody.create(mJsonMediaType, json);
        String docUrl = getUrlBuilder()
                .pathSegment(docId)
                .toUrlString();

        Request req = mServer.getRequestBuilder()
                .url(docUrl)
                .put(body)
                .build();

        Response res;
        try {
            res = mHttpClient.newCall(req).execute();
        } catch (IOException e) {
            throw new DatabaseOperationException("Unable to perform update request", e);
        }

        // A stored new revision is answered with 201 Created, as a create via PUT is.
        if (res.code() != 200 && res.code() != 201) {
            throw new DatabaseOperationException("Status code " + res.code() + ": "
                    + res.body().string());
        }

        return mMapper.readValue(res.body().byteStream(), JsonNode.class);
    }

    private JsonNode updateDocumentLocal(String docId, Map<String, Object> doc)
            throws DatabaseOperationException, IOException {
        try {
            String rev = (String) doc.get("_rev");
            // The _deleted flag goes through CouchTyper with false as the fallback, so an absent
            // flag stores a normal revision.
            boolean isDeleting = CouchTyper.toBoolean(doc.get("_deleted"), false);
            Map<String, Object> result = new HashMap<String, Object>();
            // As in create, the revision id is left empty and the previous rev taken from the body
            // is passed to putRevision.
            RevisionInternal revision = new RevisionInternal(docId, null, isDeleting);
            revision.setBody(new Body(doc));
            RevisionInternal update = mLocalDatabase.putRevision(revision, rev, false);
            // The reply copies the remote PUT response fields id, rev and ok, so update reads rev
            // the same way on both paths.
            result.put("id", update.getDocID());
            result.put("rev", update.getRevID());
            result.put("ok", true);
            return mMapper.convertValue(result, JsonNode.class);
        } catch (CouchbaseLiteException cbe) {
            throw new DatabaseOperationException("Failed to update document", cbe);
        } catch (IllegalArgumentException iae) {
            // A conversion failure is rethrown as IOException rather than
            // DatabaseOperationException.
            throw new IOException("Result can't be converted to json", iae);
        }
    }

    public UrlBuilder getUrlBuilder() {
        return mServer.getUrlBuilder()
                .pathSegment(mDatabaseName);
    }

    /**
     * A concrete subclass, so Jackson can read the type argument Object; the Object-typed
     * overloads pass it to keep parsed JSON untyped.
     */
    public static class RawObjectTypeReference extends TypeReference<Object> {}
}
