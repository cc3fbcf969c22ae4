/*
 * Routes each URL by host and port. A match with the running device server goes through the
 * Couchbase Lite router in this process; anything else goes to RemoteUrlLoader. GET returns the
 * body only for a 2xx status, and HEAD returns the status itself.
 */
package com.prirero.android.api;

import android.net.Uri;

import com.couchbase.lite.router.Router;
import com.couchbase.lite.router.URLConnection;
import com.couchbase.lite.router.URLStreamHandlerFactory;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.patched.RemoteBufferedInputStream;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * Loads a URL whatever its host: URLs of the device server are answered in-process by the
 * Couchbase Lite router, any other goes out through RemoteUrlLoader.
 */
public class UrlLoader {

    static {
        // Registers the stream handler for the cblite scheme, which the URLs built in requestLocal
        // depend on, before any instance exists.
        URLStreamHandlerFactory.registerSelfIgnoreError();
    }

    private final String mUrl;
    private final Map<String, String> mHeaders;

    public UrlLoader(String url) {
        this(url, null);
    }

    public UrlLoader(String url, Map<String, String> headers) {
        mUrl = url;
        mHeaders = headers;
    }

    /**
     * Body of a successful GET; any other status throws.
     */
    public InputStream getInputStream() throws IOException {
        if (!isDeviceServerUrl()) {
            return new RemoteUrlLoader(mUrl, mHeaders).getInputStream();
        }
        URLConnection conn = requestLocal("GET");
        // Only 200 to 299 passes; a 404 from the router, for example, throws with the code and the
        // URL.
        if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) {
            throw new IOException("UnSuccessful request: " + conn.getResponseCode() + " ; " + mUrl);
        }
        // With no parsed response body, the stream is read from the connection itself; otherwise
        // the body's JSON bytes are returned.
        return conn.getResponseBody() == null
                ? RemoteBufferedInputStream.fromURLConnection(conn)
                : new ByteArrayInputStream(conn.getResponseBody().getJson());
    }

    /**
     * HTTP status of a HEAD request.
     */
    public int head() throws IOException {
        if (isDeviceServerUrl()) {
            return requestLocal("HEAD").getResponseCode();
        }
        Response response = new RemoteUrlLoader(mUrl, mHeaders).head();
        // The remote body is closed so the connection is released; only the status code is kept.
        response.body().close();
        return response.code();
    }

    private boolean isDeviceServerUrl() {
        PrireRoServer server = PrireRoApplication.getInstance().getDeviceServer();
        Uri uri = Uri.parse(mUrl);
        // Both host and port must match; with no device server, every URL goes remote.
        return server != null && server.getHost().equals(uri.getHost()) && server.getPort() == uri.getPort();
    }

    private URLConnection requestLocal(String method) throws IOException {
        // Swaps the first http or https for cblite, so the registered handler opens an in-process
        // connection.
        URL url = new URL(mUrl.replaceFirst("https?", "cblite"));
        URLConnection conn = (URLConnection) url.openConnection();
        conn.setRequestMethod(method);
        if (mHeaders != null) {
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        Router router = new Router(PrireRoApplication.getInstance().getCouchbaseManager(), conn);
        // The router is started and stopped around the connection, which is then returned carrying
        // the response.
        router.start();
        router.stop();
        return conn;
    }
}
