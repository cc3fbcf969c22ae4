// Stands in for the CouchDB list functions (_list) that the app's local requests ask of Couchbase Lite's Router (1.4.1's Router answers 404 for _list).
package com.couchbase.lite.router;

import com.couchbase.lite.Manager;
import com.couchbase.lite.internal.Body;
import com.couchbase.lite.javascript.wrapper.CustomWrapFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Answers <db>/_design/<design>/_list/<list>/<view>: runs the view through the Router with the
 * request's query, then the design doc's lists.<list> function in Rhino with CouchDB's list API
 * (head, req, start, send, getRow), and answers what the function sends. Every other request goes
 * to the Router.
 */
public class ListRouter extends Router {
    private final Manager mManager;
    private final URLConnection mConnection;

    public ListRouter(Manager manager, URLConnection connection) {
        super(manager, connection);
        mManager = manager;
        mConnection = connection;
    }

    @Override
    public void start() {
        // "", db, "_design", design, "_list", list, view
        String[] path = mConnection.getURL().getPath().split("/");
        // Only the seven-segment form is answered. CouchDB also accepts _list/<list>/<other
        // design>/<view>, a list run over another design doc's view, and that form falls through
        // to the Router here.
        if (path.length != 7 || !"_list".equals(path[4])) {
            super.start();
            return;
        }
        String query = mConnection.getURL().getQuery();
        Map<String, Object> error = new HashMap<>();
        try {
            URLConnection view = route("/" + path[1] + "/_design/" + path[3] + "/_view/" + path[6]
                    + (query == null ? "" : "?" + query));
            Map<?, ?> lists = (Map<?, ?>) route("/" + path[1] + "/_design/" + path[3])
                    .getResponseBody().getProperties().get("lists");
            String function = lists == null ? null : (String) lists.get(URLDecoder.decode(path[5], "UTF-8"));
            if (view.getResponseCode() >= 300) {
                answer(view.getResponseCode(), view.getResponseBody().getJson());
            } else if (function != null) {
                mConnection.setResponseCode(200);
                byte[] sent = runList(function, view.getResponseBody().getProperties(), query);
                answer(mConnection.getResponseCode(), sent);
            } else {
                error.put("error", "not_found");
                error.put("reason", "missing list function");
                answer(404, new Body(error).getJson());
            }
        } catch (IOException | RhinoException e) {
            error.put("error", "render_error");
            error.put("reason", e.getMessage());
            answer(500, new Body(error).getJson());
        }
    }

    private URLConnection route(String file) throws IOException {
        URLConnection conn = (URLConnection) new URL(mConnection.getURL(), file).openConnection();
        Router router = new Router(mManager, conn);
        router.start();
        router.stop();
        return conn;
    }

    private void answer(int code, byte[] body) {
        mConnection.setResponseCode(code);
        mConnection.setResponseBody(new Body(body));
        mConnection.setResponseInputStream(new ByteArrayInputStream(body));
    }

    /** Runs the list function over the view's answer (its rows for getRow, the rest as head). */
    private byte[] runList(String source, Map<String, Object> head, String query) throws IOException {
        final Iterator<?> rows = ((List<?>) head.remove("rows")).iterator();
        Map<String, String> queryParams = new HashMap<>();
        for (String param : query == null ? new String[0] : query.split("&")) {
            String[] pair = param.split("=", 2);
            queryParams.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        // req carries only query, a map of decoded strings. CouchDB's req object also has fields
        // such as method, path, headers and userCtx.
        Map<String, Object> req = new HashMap<>();
        req.put("query", queryParams);

        final StringBuilder out = new StringBuilder();
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setWrapFactory(new CustomWrapFactory());
            final ScriptableObject scope = cx.initStandardObjects();
            // Only getRow, send and start are defined. A function that calls other parts of
            // CouchDB's list API, such as provides, registerType, toJSON or log, fails with a
            // Rhino error and gets the 500 render_error answer.
            scope.put("getRow", scope, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                    return rows.hasNext() ? Context.javaToJS(rows.next(), scope) : null;
                }
            });
            scope.put("send", scope, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                    out.append(Context.toString(args[0]));
                    return Undefined.instance;
                }
            });
            // start({code: ..., headers: {...}}) sets the answer's status and headers
            scope.put("start", scope, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                    Map<?, ?> response = (Map<?, ?>) args[0];
                    if (response.get("code") instanceof Number) {
                        mConnection.setResponseCode(((Number) response.get("code")).intValue());
                    }
                    if (response.get("headers") instanceof Map) {
                        for (Map.Entry<?, ?> header : ((Map<?, ?>) response.get("headers")).entrySet()) {
                            mConnection.getResHeader().set(String.valueOf(header.getKey()), Context.toString(header.getValue()));
                        }
                    }
                    return Undefined.instance;
                }
            });
            // what the function returns is sent last
            Object tail = cx.compileFunction(scope, source, "list", 1, null).call(cx, scope, scope,
                    new Object[]{Context.javaToJS(head, scope), Context.javaToJS(req, scope)});
            if (tail instanceof CharSequence) {
                out.append(tail);
            }
        } finally {
            Context.exit();
        }
        return out.toString().getBytes("UTF-8");
    }
}
