/*
 * Gives scripts access to the event's node: its URLs and uuid, HTTP requests against the node API,
 * and "change" listeners. The API URL and uuid live in static fields set by setNodeInfo, which
 * also triggers every registered listener, so all instances share one endpoint and one listener
 * map. request builds its URL from that static field, so setNodeInfo has to run before any
 * request. Each request runs on a worker thread and posts (error, response) to the script callback
 * on the event loop.
 */
package com.prirero.android.appscripts.context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsListenerFunction;
import com.prirero.android.appscripts.AsRunnable;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.UrlUtils;
import com.squareup.okhttp.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

import ro.isdc.wro.extensions.script.RhinoUtils;

public class AsNode extends AsScriptableObject {
    private static final long serialVersionUID = -1432631235586524469L;

    protected final static String TAG = AsNode.class.getSimpleName();
    public static String eventNodeApiUrl;
    public static String uuid;
    /**
     * The map is static, so listeners added through any instance are triggered by setNodeInfo. The
     * first constructor call creates it, which is why the static methods check for null: they may
     * run before any instance exists.
     */
    private static Map<String, AsListenerFunction> nodeListeners;


    public AsNode() {
        if (AsNode.nodeListeners == null) {
            AsNode.nodeListeners = new HashMap<>();
        }
    }

    /**
     * Both fields are assigned before the listeners fire, so callbacks already see the new URL and
     * uuid.
     */
    public static void setNodeInfo(final String nodeUrl, final String uuidInfo) {
        eventNodeApiUrl = nodeUrl;
        uuid = uuidInfo;
        if (nodeListeners != null) {
            for (AsListenerFunction listenerFunction : nodeListeners.values()) {
                listenerFunction.trigger();
            }
        }
    }

    public static void clearListeners() {
        if (nodeListeners != null) {
            nodeListeners.clear();
        }
    }

    @JSGetter
    public String getUrl() {
        // This value comes from the active event, not from the static eventNodeApiUrl that request
        // uses.
        return mApp.getActiveEvent().getNodeUrl();
    }

    @JSGetter
    public String getDbUrl() {
        return PrireRoApi.getNodeDatabaseUrl(mApp.getActiveEvent());
    }

    @JSGetter
    public String getUuid() {
        return uuid;
    }

    @JSFunction
    public void request(final Object pathOrParams, final Object callback) {
        // The HTTP work runs on an app-script worker thread, and the callback is posted back to
        // the event loop rather than called from this thread.
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {
                String path = null;
                String bodyStringifiedJson = null;
                NativeObject body = null;
                NativeObject params = null;
                String method;
                Map<String, String> error = null;
                NativeObject headers;
                Map<String, Object> resp = new HashMap<>();

                // A plain string is taken as a path for a GET. Anything else is cast to a script
                // object carrying method, headers, path, query and body.
                if (pathOrParams instanceof String) {
                    path = CouchTyper.toString(pathOrParams);
                } else {
                    params = (NativeObject) pathOrParams;
                }
                Function function = (Function) callback;

                try {
                    NativeObject queryParams;
                    if (params != null) {
                        method = CouchTyper.toString(params.get("method"));
                        headers = (NativeObject) params.get("headers");
                        path = CouchTyper.toString(params.get("path"));
                        queryParams = (NativeObject) params.get("query");

                        Object bodyObject = params.get("body");
                        // A body object is handed to the loader as is, while a string body is sent
                        // as its raw bytes. For POST and PUT the string form is used whenever it
                        // was given.
                        if (bodyObject instanceof NativeObject) {
                            body = (NativeObject) bodyObject;
                        } else if (bodyObject instanceof String) {
                            bodyStringifiedJson = (String) bodyObject;
                        }
                    } else {
                        // The path-only form sends a GET with an empty query object and no extra
                        // headers.
                        method = "";
                        headers = null;
                        queryParams = new NativeObject();
                    }

                    Response response;
                    // No slash normalisation is done: a base of "base" and a path of "docs/1" give
                    // "base/docs/1".
                    String url = AsNode.eventNodeApiUrl + "/" + path;

                    RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(url, headers);
                    // Any method other than POST or PUT, including the empty method of the
                    // path-only form, falls through to GET.
                    switch (method) {
                        case "POST":
                            if (bodyStringifiedJson == null) {
                                response = remoteUrlLoader.post(body);
                            } else {
                                response = remoteUrlLoader.post(bodyStringifiedJson.getBytes());
                            }
                            break;
                        case "PUT":
                            if (bodyStringifiedJson == null) {
                                response = remoteUrlLoader.put(body);
                            } else {
                                response = remoteUrlLoader.put(bodyStringifiedJson.getBytes());
                            }
                            break;
                        case "GET":
                        default:
                            // Without a query object the bare URL is fetched. Otherwise the script
                            // values are converted to string query parameters first.
                            if (queryParams != null) {
                                Map<String, String> stringParams = UrlUtils.fromJsToStringQueryParams(queryParams);
                                response = remoteUrlLoader.get(stringParams);
                            } else {
                                response = remoteUrlLoader.get();
                            }
                            break;
                    }

                    Map<String, Object> resHeaders = new HashMap<>();
                    // A header with one value is stored as a string and a repeated header as a
                    // list. For example, one Set-Cookie becomes "a=1", but two become
                    // ["a=1","b=2"].
                    for (String name : response.headers().names()) {
                        if (response.headers().values(name).size() == 1) {
                            resHeaders.put(name, response.headers().values(name).get(0));
                        } else {
                            resHeaders.put(name, response.headers().values(name));
                        }
                    }

                    resp.put("statusCode", response.code());
                    resp.put("headers", resHeaders);
                    // A successful body is parsed as JSON when possible, and the raw text is used
                    // when parsing fails. A body from a failed status is always passed as raw
                    // text, and statusCode tells the script what happened.
                    if (response.isSuccessful()) {
                        String responseString = response.body().string();
                        try {
                            resp.put("body", ObjectMapperFactory.getObjectMapper().readValue(responseString, Object.class));
                        } catch (JsonProcessingException e) {
                            // we cant parse json so provide as it is
                            resp.put("body", responseString);
                        }
                    } else {
                        resp.put("body", response.body().string());
                    }

                } catch (Exception e) {
                    // Any exception, from casts of the params as well as from the network, is
                    // logged together with the incoming data and reported as {message}. resp keeps
                    // whatever fields were filled in before the failure.
                    PrireRoLog.w(AsNode.TAG, "Request failed. Incoming data: " + RhinoUtils.toJson(pathOrParams, true), e);
                    error = Collections.singletonMap("message", e.getMessage());

                }
                // The callback follows the (error, result) order. error is null on success, and
                // resp is passed even when an error occurred.
                Object[] functionParams = new Object[2];
                functionParams[0] = wrapToJs(error);
                functionParams[1] = wrapToJs(resp);
                executeFunctionOnEventLoop(function, functionParams);
            }
        };
        AsExecutor.getInstance().executeAppScriptsWorkers(runnable);
    }

    @JSFunction
    public String addEventListener(String eventName, Function callbackFunction) {

        // Only "change" is accepted; any other event name, or a null callback, registers nothing
        // and returns null. The returned id is the handle that removeEventListener needs.
        if ( "change".equals(eventName) && callbackFunction != null) {
            AsListenerFunction pendingFunction = new AsListenerFunction(callbackFunction, getContext(), getScope());
            nodeListeners.put(pendingFunction.getId(), pendingFunction);
            return pendingFunction.getId();
        }
        return null;
    }

    @JSFunction
    public void removeEventListener(String id) {
        nodeListeners.remove(id);
    }

    @JSFunction
    public void removeAllEventListeners() {
        // This clears the shared static map, so listeners registered through other instances are
        // dropped too.
        nodeListeners.clear();
    }
}
