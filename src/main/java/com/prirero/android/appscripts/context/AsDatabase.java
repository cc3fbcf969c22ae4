package com.prirero.android.appscripts.context;

import android.support.annotation.NonNull;
import android.util.Log;

import com.couchbase.lite.Database;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.router.URLConnection;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsListenerFunction;
import com.prirero.android.appscripts.AsRunnable;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.context.changetracker.JsChangeTracker;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Exposes the device database of the active event to app scripts.
 */
public class AsDatabase extends AsScriptableObject {

    private static final long serialVersionUID = 2629583079154560765L;

    private static final String TAG = AsDatabase.class.getSimpleName();

    /**
     * One tracker instance is shared by every AsDatabase, so per-document listeners outlive any
     * single script object.
     */
    private static JsChangeTracker jsDocChangeTracker = JsChangeTracker.getInstance();

    // Event listeners
    protected static HashMap<String, AsListenerFunction> mAppScriptsDbListeners;

    static {
        // Keyed by listener id, so a second add with the same id replaces the earlier function and
        // never triggers it twice.
        mAppScriptsDbListeners = new HashMap<>();
    }

    /**
     * Registered on the database only while at least one "change" listener exists; see
     * addDbListener and removeDbListener.
     */
    private static Database.ChangeListener jsChangeListener = new Database.ChangeListener() {
        @Override
        public void changed(Database.ChangeEvent event) {
            // Every listener gets every changed document, one call per change, in the order the
            // batch reports them.
            for (DocumentChange documentChange : event.getChanges()) {
                PrireRoLog.w(TAG, "Document change for Js: " + documentChange.getDocumentId() + ", rev: " + documentChange.getRevisionId());
                // A deletion still has an added revision, so listeners receive the deleted
                // revision's properties rather than nothing.
                final HashMap<String, Object> changedDoc = (HashMap<String, Object>) documentChange.getAddedRevision().getProperties();
                // Iterates the shared map under the class lock that adding and removing a listener
                // take; trigger only queues the call.
                synchronized (AsDatabase.class) {
                    for (AsListenerFunction listenerFunction : mAppScriptsDbListeners.values()) {
                        listenerFunction.trigger(changedDoc);
                    }
                }
            }
        }
    };

    /**
     * The database jsChangeListener was added to, so it is removed from that one after an event
     * switch.
     */
    private static Database jsChangeListenerDatabase;

    @NonNull
    private ImmutableMap<String, String> toErrorMapForJs(Exception e) {
        // Starts empty because ImmutableMap.of rejects null values, and many exceptions carry no
        // message.
        String message = "";
        if (e.getMessage() != null) {
            message = e.getMessage();
        }
        return ImmutableMap.of("message", message, "stackTrace", Log.getStackTraceString(e));
    }

    private PrireRoDatabase getDeviceDatabase() {
        // Resolved on every call, so the calls below follow whichever event is active when they
        // run, not when this object was created.
        return mApp.getActiveEvent().getDeviceDatabase();
    }

    @JSGetter
    public String getName() {
        return getDeviceDatabase().getDatabaseName();
    }

    @JSGetter
    public String getUrl() throws CharacterCodingException {
        // Each getter resolves the active event again, so the name and URL follow an event switch.
        return getDeviceDatabase().getUrlBuilder().toUrlString();
    }

    @JSFunction
    public String addDocListener(String docIdToListen, Function jsListenerFunction) {
        return jsDocChangeTracker.addJsListener(docIdToListen, jsListenerFunction, getContext(), getScope());
    }

    @JSFunction
    public void removeDocListener(String docListenerId) {
        jsDocChangeTracker.removeJsListener(docListenerId);
    }

    @JSFunction
    public String addFpTypeListener(String fpTypeToListen, Function jsListenerFunction) {
        // Type listeners share the document tracker; the type string is passed where a document id
        // would go.
        return addDocListener(fpTypeToListen, jsListenerFunction);
    }

    @JSFunction
    public void removeFpTypeListener(String fpTypeListenerId) {
        // Ids from addFpTypeListener and addDocListener come from the same tracker, so either
        // remove method works for both.
        removeDocListener(fpTypeListenerId);
    }

    /**
     * Generic request to the local db doc Api
     *
     * Expected params is either a path string or an object in the format
     * {
     *  path: '<url path>',        // string - ie. doc/id
     *  query: { ... },            // object - additional query parameters (optional)
     *  method: '<verb>',          // string - ie. POST, GET,
     *  body: { ... },             // object - (optional)
     *  headers: { ... }           // object - headers (optional),
     * }
     */
    @JSFunction
    public void request(final Object requestParams, final Function callBackFunction) {

        /**
         * Request to the db using AsExecutor TaskRunner
         */
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            public void run() {

                // Get the database
                final PrireRoEvent activeEvent = mApp.getActiveEvent();
                // The database is captured once when the worker starts, so every step of this
                // request uses the same event's database.
                final PrireRoDatabase db = activeEvent.getDeviceDatabase();

                Map<String, String> error = null;
                final Map<String, Object> resp = new HashMap<>();

                // set the defaults
                String path = null;
                // When requestParams is a string, params stays null and the else branch below
                // applies GET with no headers, body or query.
                NativeObject params = null;
                if (requestParams instanceof String) {
                    // If we get a string we assume to be a path
                    path = CouchTyper.toString(requestParams);
                }
                else {
                    // Otherwise we unpack a very precise object
                    // see the doc comment of this method for details.
                    params = (NativeObject)requestParams;
                }

                // process params
                String method;
                NativeObject headers;
                NativeObject body = null;
                Map<String, Object> query = null;
                try {
                    // use the params
                    if (params != null) {
                        // An empty or absent method falls back to GET; any other value goes
                        // through unchanged and is not upper-cased or checked.
                        method = (CouchTyper.toString(params.get("method")).equals("")) ? "GET" : CouchTyper.toString(params.get("method"));
                        headers = (NativeObject) params.get("headers");
                        path = CouchTyper.toString(params.get("path"));
                        body = (NativeObject) params.get("body");
                        // A query with no keys still yields a non-null map and adds a bare "?" to
                        // the path.
                        query = CouchTyper.toNullableMap(params.get("query"));
                    }
                    else {
                        method = "GET";
                        headers = null;
                    }

                    // The query is appended as a raw string to the path, so a path that already
                    // has "?" ends up with two of them.
                    if (query != null) {
                        // Append the query
                        path += "?" + buildQueryParams(query);
                    }

                    // run the query with current parameters
                    final URLConnection conn = requestLocal(db, method, headers, path, body);
                    // The status code is reported as it comes back; 4xx and 5xx responses reach
                    // the callback with error left null.
                    resp.put("statusCode", conn.getResponseCode());
                    resp.put("headers", conn.getHeaderFields());
                    resp.put("body", db.getResponseObject(conn));
                }
                catch (Exception e) {
                    // Any failure, including a bad cast of params, headers or body, becomes a
                    // message-only error; resp keeps whatever fields were set before the throw.
                    error = Collections.singletonMap("message", e.getMessage());
                }

                // Call the callback
                Object[] functionParams = new Object[] {wrapToJs(error), wrapToJs(resp)};
                // The callback runs on the script event loop rather than this worker thread, with
                // the error first and the response second.
                executeFunctionOnEventLoop(callBackFunction, functionParams);
            }
        };

        // Execute the runnable with the executor
        AsExecutor.getInstance().executeAppScriptsWorkers(runnable);
    }

    /**
     *  Gets a document from the local device Db
     */
    @JSFunction
    public void get(final String docId, final Object paramsOrCallBack, final Object possibleCallBack) {
        /**
         * Assign call-back function
         */
        Function callBack;
        // A function in the third slot wins, so get(id, params, cb) and get(id, cb) both work; any
        // params object is ignored.
        if (possibleCallBack instanceof Function) {
            callBack = (Function) possibleCallBack;
        } else if (paramsOrCallBack instanceof Function) {
            callBack = (Function) paramsOrCallBack;
        } else {
            PrireRoLog.e(TAG, "ctx.event.db.get() is called for " + docId + " doc, but call-back is missing.");
            // With no callback there is nowhere to deliver the result, so the read is skipped
            // entirely.
            return;
        }
        final Function function = callBack;

        /**
         * Get the doc using AsExecutor TaskRunner
         */
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            public void run() {
                Map<String, String> error = null;
                Map doc = null;
                try {
                    // Only IOException and NullPointerException become callback errors; other
                    // runtime failures escape the worker and the callback never runs.
                    doc = getDeviceDatabase().get(Map.class, docId);
                } catch (IOException | NullPointerException e) {
                    error = toErrorMapForJs(e);
                }
                Object[] functionParams = new Object[]{wrapToJs(error), wrapToJs(doc)};
                executeFunctionOnEventLoop(function, functionParams);
            }
        };

        // Execute the runnable with the executor
        AsExecutor.getInstance().executeAppScriptsWorkers(runnable);
    }

    /**
     * Determines if a document is going to have an _id set/modified before insertion into the database.
     * This is determined on whether the _rev property is present.
     * @param jsDoc the document to test
     * @return true if the doc already exists, false otherwise.
     */
    protected boolean isExistingDoc(NativeObject jsDoc) {
        // True when _rev is present, which means the document already exists.
        return jsDoc.containsKey("_rev");
    }

    /**
     *  Inserts a document into the local device db
     */
    @JSFunction
    public void insert(final NativeObject document, Object paramsOrCallBack, Object possibleCallBack) {

        /**
         * Assign call-back function
         */
        Function callBack = null;
        if (possibleCallBack instanceof Function) {
            callBack = (Function) possibleCallBack;
        } else if (paramsOrCallBack instanceof Function) {
            callBack = (Function) paramsOrCallBack;
        }

        // A missing callback is allowed here: the insert still runs and the result is dropped.
        final Function function = callBack;

        /**
         * Insert the doc using AsExecutor TaskRunner
         */
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            public void run() {
                Map<String, String> error = null;
                Map<String, Object> newDoc = null;
                try {
                    // The JS object goes to create as it is; keys such as _id or _rev are used as
                    // given.
                    newDoc = getDeviceDatabase().create(document);
                } catch (IOException | NullPointerException e) {
                    error = toErrorMapForJs(e);
                }
                if(function != null) {
                    Object[] functionParams = new Object[]{wrapToJs(error), wrapToJs(newDoc)};
                    executeFunctionOnEventLoop(function, functionParams);
                }
            }
        };

        // Execute the runnable with the executor
        AsExecutor.getInstance().executeAppScriptsWorkers(runnable);
    }

    /**
     * Removes a doc from the device database.
     * @param docId the id of the doc to delete
     * @param paramsOrCallBack the callback to run when done
     */
    @JSFunction
    public void destroy(final String docId, Object paramsOrCallBack, Object possibleCallBack) {

        /**
         * Assign call-back function
         */
        Function callBack = null;
        if (possibleCallBack instanceof Function) {
            callBack = (Function) possibleCallBack;
        } else if (paramsOrCallBack instanceof Function) {
            callBack = (Function) paramsOrCallBack;
        }
        final Function function = callBack;

        /**
         * Delete the doc using AsExecutor TaskRunner
         */
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            public void run() {
                Map<String, String> error = null;
                Map okResponse = null;
                try {
                    getDeviceDatabase().delete(docId);
                    // Reported only when delete returns without throwing; the value is the string
                    // "true", not a boolean.
                    okResponse = ImmutableMap.of("ok", "true");
                } catch (IOException | NullPointerException e) {
                    error = toErrorMapForJs(e);
                }
                if(function != null) {
                    Object[] functionParams = new Object[]{wrapToJs(error), wrapToJs(okResponse)};
                    executeFunctionOnEventLoop(function, functionParams);
                }
                else {
                    PrireRoLog.v(TAG, "Missing call-back for ctx.event.db.destroy(" + docId + ")");
                }
            }
        };

        // Execute the runnable with the executor
        AsExecutor.getInstance().executeAppScriptsWorkers(runnable);
    }

    /**
     * Executes the view 'viewname' in the design doc 'designDocName' with parameters of 'queryParams'
     * returns a map with the reponse in it
     * @param designDocName the name of the design doc containing the view
     * @param viewName the name of the 'view' section of the DesignDoc
     * @param paramsOrCallBack if this is an object then the params otherwise callback
     * @param possibleCallBack if paramsOrCallback is an object, then this should be a callback function
     */
    @JSFunction
    public void view(final String designDocName, final String viewName, final Object paramsOrCallBack, final Object possibleCallBack) {

        /**
         * Run the query using AsExecutor TaskRunner
         */
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            public void run() {
                NativeObject jsQueryParams = null;
                Function callBackFunction = null;
                // Argument sorting happens on the worker; a params object followed by something
                // that is neither a function nor undefined fails the cast and the worker throws
                // before reaching the callback.
                if(paramsOrCallBack instanceof NativeObject) {
                    jsQueryParams = (NativeObject)paramsOrCallBack;
                    callBackFunction = (Function)undefinedToNull(possibleCallBack);
                }
                else if(paramsOrCallBack instanceof Function) {
                    callBackFunction = (Function)paramsOrCallBack;
                }
                // jsQueryParams is null when no params object was given; the loop below still
                // expects a map back.
                Map<String, String> queryParams = UrlUtils.fromJsToStringQueryParams(jsQueryParams);
                Map<String, String> error = null;
                // Starts as an empty map, so on failure the callback gets an error plus {} rather
                // than null.
                Map resp = new HashMap<>();
                try {
                    PrireRoDatabase db = getDeviceDatabase();
                    // Builds <db>/_design/<designDocName>/_view/<viewName>; the builder encodes
                    // each segment separately, so names containing "/" stay inside one segment.
                    UrlBuilder urlBuilder = db.getUrlBuilder()
                            .pathSegment("_design")
                            .pathSegment(designDocName)
                            .pathSegment("_view")
                            .pathSegment(viewName);
                    for(Map.Entry<String, String> queryParam : queryParams.entrySet()) {
                        urlBuilder.queryParam(queryParam.getKey(), queryParam.getValue());
                    }

                    //Get the response
                    resp = db.getObject(urlBuilder, "GET", null, null,
                            new TypeReference<Map>(){});
                } catch (Exception e) {
                    error = toErrorMapForJs(e);
                }
                if(callBackFunction != null) {
                    Object[] functionParams = new Object[]{wrapToJs(error), wrapToJs(resp)};
                    executeFunctionOnEventLoop(callBackFunction, functionParams);
                }
            }
        };

        // Execute the runnable with the executor
        AsExecutor.getInstance().executeAppScriptsWorkers(runnable);

    }

    /**
     * Executes a list function 'listfunction' in the design doc 'designDocName' with parameters of 'queryParams'
     * returns a map with the reponse in it
     * @param designDocName the name of the design doc containing the list function
     * @param viewName the name of the 'view' section of the DesignDoc that inlcudes the algorithm for list
     * @param paramsOrCallBack if this is an object then the params otherwise callback
     * @param possibleCallBack if paramsOrCallback is an object, then this should be a callback function
     */
    @JSFunction
    public void list(final String designDocName, final String viewName, final String listFuncName, final Object paramsOrCallBack, final Object possibleCallBack) {

        /**
         * Run the query using AsExecutor TaskRunner
         */
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            public void run() {
                NativeObject jsQueryParams = null;
                Function callBackFunction = null;
                if(paramsOrCallBack instanceof NativeObject) {
                    jsQueryParams = (NativeObject)paramsOrCallBack;
                    // Same argument rules as view(): a params object must be followed by a
                    // callback or undefined.
                    callBackFunction = (Function)undefinedToNull(possibleCallBack);
                }
                else if(paramsOrCallBack instanceof Function) {
                    callBackFunction = (Function)paramsOrCallBack;
                }
                Map<String, String> queryParams = UrlUtils.fromJsToStringQueryParams(jsQueryParams);
                Map<String, String> error = null;
                Map resp = new HashMap<>();
                try {
                    PrireRoDatabase db = getDeviceDatabase();
                    // Builds <db>/_design/<designDoc>/_list/<listFunc>/<viewName>; the list
                    // function comes before the view in the path.
                    UrlBuilder urlBuilder = db.getUrlBuilder()
                            .pathSegment("_design")
                            .pathSegment(designDocName)
                            .pathSegment("_list")
                            .pathSegment(listFuncName)
                            .pathSegment(viewName);

                    for(Map.Entry<String, String> queryParam : queryParams.entrySet()) {
                        urlBuilder.queryParam(queryParam.getKey(), queryParam.getValue());
                    }

                    // The list output is parsed as a JSON object, so a list function that emits
                    // anything else fails here and reaches the callback as an error.
                    resp = db.getObject(urlBuilder, "GET", null, null, new TypeReference<Map>() {});

                } catch (Exception e) {
                    error = toErrorMapForJs(e);
                }
                if(callBackFunction != null) {
                    Object[] functionParams = new Object[]{wrapToJs(error), wrapToJs(resp)};
                    executeFunctionOnEventLoop(callBackFunction, functionParams);
                }

            }
        };

        // Execute the runnable with the executor
        AsExecutor.getInstance().executeAppScriptsWorkers(runnable);

    }

    /**
     * Access a local database using a request and returns the response body as a map.
     */
    @SuppressWarnings("unchecked")
    @JSFunction
    private Map<String, Object> responseRequestLocal(PrireRoDatabase db, String method, Map<String, String> headers, String path, Map<String, Object> body) throws Exception {
        //Make the response
        URLConnection conn = requestLocal(db, method, headers, path, body);
        // Sends the request and decodes the response body; the status code is not checked.
        return CouchTyper.toNullableMap(db.getResponseObject(conn));
    }

    @SuppressWarnings("unchecked")
    @JSFunction
    private URLConnection requestLocal(PrireRoDatabase db, String method, Map<String, String> headers, String path, Map<String, Object> body) throws Exception {
        // Exposed with @JSFunction yet private; it serves as a helper for request().
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        //Build the full path
        UrlBuilder queryUrl = UrlBuilder.fromUrl(new URL(getUrl() + "/" + path));

        //Measure request time
        Date d1 = new Date();
        //Get the response
        String postString = mapper.writeValueAsString(body);
        URLConnection result = db.getRequestLocal(queryUrl, method, new ByteArrayInputStream(postString.getBytes("UTF-8")), headers);
        Date d2 = new Date();
        // The time is measured with two wall-clock readings, so a clock change during the request
        // can skew the logged duration.
        PrireRoLog.i(TAG, "requestLocal for appscripts: "+queryUrl.toUrlString() + " took " + (d2.getTime()-d1.getTime()) + " ms");

        return result;
    }

    /**
     * Add event listener.
     *
     * @param event one of supported event type ("change" only).
     * @param function generic event listener function.
     *
     * @return event listener ID, or null if the event type is not supported.
     *
     * @example <pre>
     * ctx.event.db.addEventListener("change", function(doc) { ... });
     * </pre>
     */
    @JSFunction
    public String addEventListener(String event, Function function) {
        // Only "change" is supported; any other event name, or a null function, returns null and
        // registers nothing.
        if ("change".equals(event) && function != null) {
            AsListenerFunction pendingFunction = new AsListenerFunction(function, getContext(), getScope());
            addDbListener(pendingFunction);
            return pendingFunction.getId();
        }
        return null;
    }

    /**
     * Removes event listener.
     *
     * @param listenerId event listener ID returned by addEventListener.
     *
     * @example <pre>
     * ctx.event.db.removeEventListener(listenerId);
     * </pre>
     */
    @JSFunction
    public void removeEventListener(String listenerId) {
        removeDbListener(listenerId);
    }

    /**
     * Removes all existing event listeners.
     *
     * @example <pre>
     *   ctx.event.db.removeAllEventListeners();
     * </pre>
     */
    @JSFunction
    public void removeAllEventListeners() {
        removeAllDbListeners();
    }

    /**
     * The database listener is attached only when the first entry arrives, so it is never
     * registered twice.
     */
    synchronized private static void addDbListener(AsListenerFunction pendingFunction) {
        if (mAppScriptsDbListeners.isEmpty()) {
            PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
            // The change listener is bound to the event active at that moment; switching events
            // later does not move it.
            jsChangeListenerDatabase = db.getDatabase();
            jsChangeListenerDatabase.addChangeListener(jsChangeListener);
        }
        mAppScriptsDbListeners.put(pendingFunction.getId(), pendingFunction);
    }

    synchronized private static void removeDbListener(String listenerId) {
        mAppScriptsDbListeners.remove(listenerId);

        // Detaches from the database once the last listener is removed; an unknown id leaves the
        // map unchanged.
        if (mAppScriptsDbListeners.isEmpty() && jsChangeListenerDatabase != null) {
            jsChangeListenerDatabase.removeChangeListener(jsChangeListener);
        }
    }

    /**
     * Clears both the per-document tracker and the change listeners.
     */
    synchronized public static void removeAllDbListeners() {
        jsDocChangeTracker.removeAllListenersOnUnload();
        mAppScriptsDbListeners.clear();

        if (jsChangeListenerDatabase != null) {
            jsChangeListenerDatabase.removeChangeListener(jsChangeListener);
        }
    }
}
