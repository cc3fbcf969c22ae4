/*
 * Wraps one remote URL and sends synchronous GET, HEAD, POST and PUT calls to it through OkHttp.
 * The constructor builds the header set once, and every request method reuses it. The header set
 * adds a User-Agent, either the caller's headers or JSON defaults, and identity and auth headers
 * tied to the application's active event. Each request method builds a Request on mUrl with those
 * headers and executes it on a client chosen by getHttpClient. Object and byte bodies are sent as
 * JSON; file bodies use a "database/couchdb" type.
 */
package com.prirero.android.api;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.patched.RemoteBufferedInputStream;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.UrlUtils;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RemoteUrlLoader {

    protected final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    protected final Headers mHeaders;
    protected final String mUrl;
    /**
     * When true, requests go through a client whose read timeout is disabled, so slow or
     * long-lived responses are not cut off.
     */
    private final boolean indefiniteTimeout;

    public RemoteUrlLoader(String url, Map<String, String> headers, boolean indefiniteTimeout){
        mUrl = url;
        this.indefiniteTimeout = indefiniteTimeout;

        final Headers.Builder headersBuilder = new Headers.Builder();
        headersBuilder.add("User-Agent", mApp.getUserAgent());

        // Caller headers replace the JSON defaults entirely; passing only an Authorization header
        // sends no Accept or Content-Type.
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                headersBuilder.add(header.getKey(), header.getValue());
            }
        } else {
            headersBuilder.add("Accept", "application/json");
            headersBuilder.add("Content-Type", "application/json");
        }

        final PrireRoEvent activeEvent = mApp.getActiveEvent();
        if (activeEvent != null) {
            // set() replaces any X-PrireRo-ID the caller passed. Without an active event, a
            // caller-supplied value is sent unchanged.
            headersBuilder.set("X-PrireRo-ID", mApp.getEventXPrireRoId());

            // If url is an address node and activeEvent is secured then add X-Auth-Key header to request
            if (NetworkHelper.isNodeAddress(url) && activeEvent.hasAuthKey()) {
                headersBuilder.set("X-Auth-Key", activeEvent.getAuthKey());
            }
        }

        // Built once here, so headers reflect the active event at construction time, not at
        // request time.
        mHeaders = headersBuilder.build();
    }

    public RemoteUrlLoader(String url, Map<String, String> headers){
        this(url, headers, false);
    }

    public RemoteUrlLoader(String url){
        this(url, null);
    }

    // THIS IS PATCHED BufferedInputStream!!
    public RemoteBufferedInputStream getInputStream(Map<String, String> queryParams) throws IOException {
        final Response response = get(queryParams);
        if (!response.isSuccessful()) {
            // Closes the body before throwing so the unused connection is released; only
            // successful responses reach the caller.
            response.body().close();
            throw new IOException("UnSuccessful request: " + response.code() + " ; " + response.message());
        }
        return RemoteBufferedInputStream.fromResponse(response);
    }
    public RemoteBufferedInputStream getInputStream() throws IOException {
        return getInputStream(null);
    }


    public Response get(Map<String, String> queryParams) throws IOException{
        final Request request = new Request.Builder()
            .url(UrlUtils.buildQueryParams(mUrl, queryParams))
            .get()
            .headers(mHeaders)
            .build();

        // execute() blocks the calling thread until the response headers arrive; I/O failures
        // surface as IOException.
        return getHttpClient().newCall(request).execute();
    }
    protected OkHttpClient getHttpClient() {
        OkHttpClient httpClient;
        if (!indefiniteTimeout) {
            httpClient = mApp.getHttpClient();
        } else {
            // See okHttp javadoc:
            // Setting a timeout of zero disables the timeout;
            // While it is possible to set timeouts on a per-call basis it is a bad idea. Construct buddy clients instead.
            httpClient = mApp.getHttpClient().clone();
            // Only the clone's read timeout changes; the shared client keeps its own timeouts for
            // other loaders.
            httpClient.setReadTimeout(0, TimeUnit.MILLISECONDS);
        }

        return httpClient;
    }
    public Response get() throws IOException{
        // The cast picks the Map overload, since a bare null would be ambiguous with get(Class).
        return get((Map<String, String>) null);
    }


    public <T> T get(Class<T> klass) throws IOException{
        // Goes through getInputStream, so a non-2xx status throws IOException before any parsing.
        return ObjectMapperFactory.getObjectMapper().readValue(getInputStream(), klass);
    }


    public Response head(Map<String, String> queryParams) throws IOException{
        final Request request = new Request.Builder()
            .url(UrlUtils.buildQueryParams(this.mUrl, queryParams))
            .head()
            .headers(mHeaders)
            .build();

        return getHttpClient().newCall(request).execute();
    }
    public Response head() throws IOException{
        return head(null);
    }


    public Response post(File fileToSend) throws IOException {
        final MediaType couchDbMediaType = MediaType.parse("database/couchdb");

        // The file is streamed as the body rather than read into memory first.
        final RequestBody body = RequestBody.create(couchDbMediaType, fileToSend);
        final Request request = new Request.Builder().url(mUrl)
            .post(body).headers(mHeaders).build();

        return getHttpClient().newCall(request).execute();
    }

    /**
     * An empty HashMap resolves to post(Object) and is serialised by the mapper, so the body is
     * "{}".
     */
    public Response post() throws IOException {
        // Post an empty map to the url
        return post(new HashMap<String, String>());
    }

    public Response post(Object pojoBody) throws IOException {
        return post(ObjectMapperFactory.getObjectMapper().writeValueAsBytes(pojoBody));
    }
    public Response post(ByteArrayOutputStream baos) throws IOException {
        // Copies the stream's current contents into a new array.
        return post(baos.toByteArray());
    }
    public Response post(byte[] content) throws IOException {
        // Every byte and object body is labelled application/json with UTF-8, whatever the bytes
        // contain.
        final RequestBody body = RequestBody.create(JSON, content);
        final Request request = new Request.Builder().url(mUrl)
                .post(body).headers(mHeaders).build();

        return getHttpClient().newCall(request).execute();
    }

    public Response put(Object pojoBody) throws IOException {
        // Serialises with the shared mapper, so PUT bodies follow the same JSON rules as POST
        // bodies.
        return put(ObjectMapperFactory.getObjectMapper().writeValueAsBytes(pojoBody));
    }
    public Response put(ByteArrayOutputStream baos) throws IOException {
        return put(baos.toByteArray());
    }
    public Response put(byte[] bytes) throws IOException{
        final RequestBody body = RequestBody.create(JSON, bytes);
        final Request request = new Request.Builder().url(mUrl)
                .put(body).headers(mHeaders).build();

        return getHttpClient().newCall(request).execute();
    }
    public Response put(File fileToSend) throws IOException {
        final MediaType couchDbMediaType = MediaType.parse("database/couchdb");
        // Same media type and streaming as the POST file variant.
        final RequestBody body = RequestBody.create(couchDbMediaType, fileToSend);
        final Request request = new Request.Builder().url(mUrl)
            .put(body).headers(mHeaders).build();

        return getHttpClient().newCall(request).execute();
    }
}
