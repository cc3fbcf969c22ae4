package com.prirero.android.ui.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.support.annotation.WorkerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.couchbase.lite.router.URLConnection;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;

public class PrireRoWebView extends WebView {

    /**
     * Shared application instance; readCblInputStreamInfoInner reaches the active event's device
     * database through it.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected static final String TAG = PrireRoWebView.class.getSimpleName();

    public static final String CLEAR_PAGE = "about:blank";

    protected String mUrl;

    /**
     * Receives "prirero" URLs and decides whether other navigations may load; when null, prirero
     * URLs are ignored and all other links load in the view.
     */
    protected WebViewPageListener mWebViewPageListener;

    /**
     * Set to true in onPageFinished and back to false by clearView.
     */
    protected boolean mPageLoaded = false;

    /**
     * Extra HTTP headers last passed to loadUrlWithAuthCheck; loadUrl(url, params) sends them with
     * the page request.
     */
    protected Map<String, String> mParams;

    /**
     * Scripts held here run after every finished page, in the order set by loadInitialJavascript.
     */
    protected String mWillAppearJs;

    protected String mOnLoadJs;

    protected String mDidAppearJs;

    protected boolean active = false;



    public PrireRoWebView(Context context, AttributeSet attrs, int defStyle) {
        // Every constructor chains into this one, so initialize runs exactly once per instance.
        super(context, attrs, defStyle);
        initialize();
    }

    public PrireRoWebView(Context context) {
        this(context, null);
    }

    public PrireRoWebView(Context context, AttributeSet attrs) {
        // Passing the platform webViewStyle as the default style keeps the standard WebView look
        // when no style is given.
        this(context, attrs, android.R.attr.webViewStyle);
    }


    @Override
    public void clearView() {
        // Calls the super implementation directly so the blank page bypasses any loadUrl override.
        super.loadUrl(CLEAR_PAGE);
        setPageLoaded(false);
        // Reset scroll position
        setScrollX(0);
        setScrollY(0);
    }

    @Override
    public String getUrl() {
        // Returns the URL recorded in onPageFinished rather than the platform value, so it stays
        // null until a first page has finished loading.
        return mUrl;
    }

    public WebViewPageListener getOnUrlRequestedListener() {
        return mWebViewPageListener;
    }

    protected void setUrl(String url) {
        mUrl = url;
    }

    public boolean isPageLoaded() {
        return mPageLoaded;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Runs the will-appear, on-load and did-appear scripts, in that order, if set.
     */
    public void loadInitialJavascript() {
        if (mWillAppearJs != null)
            loadJavascript(mWillAppearJs);
        if (mOnLoadJs != null)
            loadJavascript(mOnLoadJs);
        if (mDidAppearJs != null)
            loadJavascript(mDidAppearJs);
    }

    public void loadJavascript(String js) {
        // evaluateJavascript exists from KitKat on; older versions run the script by loading a
        // javascript: URL, which gives no result back.
        if (DeviceHelper.isKitKat()) {
            evaluateJavascript(js, null);
        } else {
            loadUrl("javascript: " + js);
        }
    }


    public void setWillAppearJs(String willAppearJs) {
        mWillAppearJs = willAppearJs;
    }

    public void setOnLoadJs(String js) {
        mOnLoadJs = js;
    }

    public void setDidAppearJs(String didAppearJs) {
        mDidAppearJs = didAppearJs;
    }

    public void setOnUrlRequestedListener(WebViewPageListener listener) {
        mWebViewPageListener = listener;
    }

    public void loadUrlWithAuthCheck(String url, Map<String, String> params) {
        // Credentials are registered before the load so the first request can already use them.
        checkHttpAuth(url);
        this.mParams = params;

        // Registers the bridge that the injected send hook calls as window.interceptor; without it
        // no request parameters get stored for local replay.
        addJavascriptInterface(new JsRequestsInterceptor(), "interceptor");

        if (params != null) {
            loadUrl(url, params);
        } else {
            loadUrl(url);
        }
    }

    // Try to apply http auth if present in the url. Credentials are specified
    // preemptively before calling loadUrl.
    protected void checkHttpAuth(String url) {
        try {
            String port = "";
            final URL parsedUrl = new URL(url);
            String[] userPass = parsedUrl.getUserInfo().split(":");
            if (parsedUrl.getProtocol().equals("http")) {
                port = ":80";
            } else if (parsedUrl.getProtocol().equals("https")) {
                port = ":443";
            }
            setHttpAuthUsernamePassword(parsedUrl.getHost() + port, "server", userPass[0], userPass[1]);
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Unable to apply auth params");
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
	protected void initialize() {
        // The Chrome client handles prompts and console output; the view client handles
        // navigation, request interception and SSL errors.
        setWebChromeClient(new PrireRoChromeClient());
        setWebViewClient(new PrireRoWebViewClient());
        // Cache is off, so every load goes back to the server or the local interception path.
        getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        getSettings().setJavaScriptEnabled(true);
        // A fixed 100 percent text zoom keeps the system font-size setting from scaling page text.
        getSettings().setTextZoom(100);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setDomStorageEnabled(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setHapticFeedbackEnabled(true);
        setClickable(true);

        // Request focus for the webview on touch down/up
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                } catch (final Exception ex) {
                    PrireRoLog.w(TAG, "Failed to request focus from webview");
                }
                // Returning false leaves the event unconsumed, so the WebView still scrolls and
                // handles clicks after the focus request.
                return false;
            }
        });
    }


    protected void setPageLoaded(boolean pageLoaded) {
        mPageLoaded = pageLoaded;
    }


    protected class PrireRoChromeClient extends WebChromeClient {
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Every JavaScript prompt is confirmed at once without showing a dialog or returning
            // text.
            result.confirm();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            PrireRoLog.i(TAG, "[console message]: " + consoleMessage.message());
            // Returning true stops the default console logging; messages go only to PrireRoLog.
            return true;
        }
    }



    protected class PrireRoWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hooks are queued before the initial scripts, so XHR calls made by those scripts
            // already go through the interceptor.
            injectJs();
            // Records the finished URL; interceptSend checks it to decide whether the current page
            // is local.
            setUrl(url);
            setPageLoaded(true);
            loadInitialJavascript();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself; each branch below
            // either handles the URL elsewhere or clears this flag to let it load.
            boolean overrideUrl = true;
            if (url == null) {
                overrideUrl = false;
            }
            else if (url.startsWith("mailto:")) {
                try {
                    // Builds a send intent from the parsed To, Subject, Cc and body; any parse or
                    // launch failure falls back to letting the WebView load the URL.
                    MailTo mt = MailTo.parse(url);
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    String[] targets = {mt.getTo()};
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, targets);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    emailIntent.putExtra(Intent.EXTRA_CC, mt.getCc());
                    emailIntent.putExtra(Intent.EXTRA_TEXT, mt.getBody());

                    getContext().startActivity(emailIntent);
                } catch (final Exception ex) {
                    PrireRoLog.e(TAG, "Unable to parse mailto url! :: " + url);
                    overrideUrl = false;
                }
            }
            else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK is required because the start comes from the view's context, which may
                // not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
            else if (url.startsWith("prirero")) {
                // Any URL starting with "prirero" is handed to the listener and never loaded, even
                // when no listener is set.
                final WebViewPageListener listener = ((PrireRoWebView) view).getOnUrlRequestedListener();
                if (listener != null) {
                    listener.onPrireRoUrl(url);
                }
            }
            else {
                try {
                    final WebViewPageListener listener = ((PrireRoWebView) view).getOnUrlRequestedListener();
                    if (listener != null) {
                        // The listener returns true when a URL may load, so its result is inverted
                        // to get the override flag.
                        final boolean disallow = !listener.checkUrlAllowed(url);
                        overrideUrl = disallow;
                    } else {
                        // Without a listener, every other URL loads inside the view.
                        overrideUrl = false;
                    }
                } catch (final Exception ex) {
                    PrireRoLog.w(TAG, "Unable to execute listener!", ex);
                    overrideUrl = false;
                }
            }
            return overrideUrl;
        }

        /**
         * Each hook is guarded by the presence of its saved original, so injecting again on the
         * same page does not wrap a method twice.
         */
        private void injectJs() {
            final String load1 = "javascript:" +
                    "if(!XMLHttpRequest.prototype.reallyOpen) {" +
                    "XMLHttpRequest.prototype.reallyOpen=XMLHttpRequest.prototype.open;" +
                    "XMLHttpRequest.prototype.open=function(method,url,async,user,password){" +
                    "this._url = url + '#spotmefix' + Math.random(); " +
                    "this._headers={}; " +
                    "this._method = method; " +
                    "this.reallyOpen(method,this._url,async,user,password);" +
                    "}}";
            final String load2 = "javascript:" +
                    "if(!XMLHttpRequest.prototype.reallySetRequestHeader) {" +
                        "XMLHttpRequest.prototype.reallySetRequestHeader=XMLHttpRequest.prototype.setRequestHeader;" +
                        "XMLHttpRequest.prototype.setRequestHeader=function(key, value){" +
                            "this._headers[key]=value; " +
                            "this.reallySetRequestHeader(key, value);" +
                        "}" +
                    "}";
            final String load3 = "javascript:" +
                    "if(!XMLHttpRequest.prototype.reallySend) {" +
                        "XMLHttpRequest.prototype.reallySend=XMLHttpRequest.prototype.send;" +
                        "XMLHttpRequest.prototype.send=function(body){" +
                            "window.interceptor.interceptSend(location.href, this._url, this._method, JSON.stringify(this._headers), body);" +
                            "this.reallySend(body);" +
                        "}" +
                    "}";
            loadUrl(load1);
            loadUrl(load2);
            loadUrl(load3);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String urlRequest) {
            WebResourceResponse response;

            try {
                String host = new URL(urlRequest).getHost();
                // Only requests to these two local hosts are served from the device database;
                // everything else takes the default WebView path.
                if (host.equals("0.0.0.0") || host.equals("127.0.0.1")) {
                    // Lookup uses the full URL, fragment included, because interceptSend stores
                    // entries under the URL carrying the random fragment; remove consumes the
                    // entry so it is used once.
                    RequestParameters requestParameters = pendingRequestParams.remove(urlRequest);
                    if (urlRequest.contains("#")) {
                        urlRequest = urlRequest.split("#")[0];
                    }
                    if (urlRequest.substring(urlRequest.length()-1).equals("?")) {
                        urlRequest = urlRequest.substring(0, urlRequest.length()-1);
                    }

                    Pair<InputStream, String> streamInfo = getStreamIfPossibleLazy(urlRequest, requestParameters);
                    // The MIME type may be null, for example on Lollipop for any non-SVG URL, or
                    // when the eager read failed.
                    response = new WebResourceResponse(streamInfo.getRight(), "UTF-8", streamInfo.getLeft());
                } else {
                    response = super.shouldInterceptRequest(view, urlRequest);
                }
            } catch (Exception e) {
                PrireRoLog.w(TAG, "Unable to process url: " + urlRequest, e);
                // A null response makes the WebView load the URL itself, so a malformed URL or
                // local failure falls back to normal loading.
                response = null;
            }
            return response;
        }

        private Pair<InputStream, String> getStreamIfPossibleLazy(String urlRequest, RequestParameters requestParameters) {
            Pair<InputStream, String> inputStreamInfo;

            // From Lollipop on, the local request is deferred until the WebView first reads the
            // stream; earlier versions perform it here and get the real Content-Type.
            if (DeviceHelper.isLollipop()) {
                InputStream inputStream = new LazyInputStream(urlRequest, requestParameters);
                String mime = null;
                // The lazy path cannot see response headers yet, so only SVG gets an explicit
                // type, based on its extension.
                if (urlRequest.endsWith(".svg")) {
                    mime = "image/svg+xml";
                }
                inputStreamInfo = Pair.of(inputStream, mime);
            } else {
                try {
                    inputStreamInfo = readCblInputStreamInfoInner(urlRequest, requestParameters);
                } catch (IOException e) {
                    // A failed eager read, including a status of 400 or above, yields a response
                    // with a null stream and null MIME type.
                    inputStreamInfo = Pair.of(null, null);
                }
            }

            return inputStreamInfo;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Resource loads for "prirero" URLs are passed to the listener and skip the default
            // handling.
            if (url != null && url.startsWith("prirero")) {
                final WebViewPageListener listener = ((PrireRoWebView) view).getOnUrlRequestedListener();
                if (listener != null) {
                    listener.onPrireRoUrl(url);
                }
            } else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Proceeds past a certificate error only for URLs the HTTP client factory lists as
            // exempt from validation; every other SSL error cancels the load.
            if (NetworkHelper.PrireRoHttpClientFactory.shouldDisableCertificateValidation(error.getUrl())) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }
    }

    /**
     * Methods marked with JavascriptInterface run on the WebView's JavaScript bridge thread, not
     * on the UI thread.
     */
    protected class JsRequestsInterceptor {

        @JavascriptInterface
        public void interceptSend(String baseUrl, String requestUrl, String method, String headers, String body) throws URISyntaxException, IOException {
            // Both the page recorded in onPageFinished and the caller's location must be local;
            // before any page finishes, getUrl is null and nothing is stored.
            if (isLocalUrl(getUrl()) && isLocalUrl(baseUrl)) {
                try {
                    // Resolve the request url against the local base url
                    URI baseUri = new URI(baseUrl);
                    URI requestUri = new URI(requestUrl);
                    URI resolvedUri = baseUri.resolve(requestUri);
                    if (!isLocalUrl(resolvedUri.toString())) {
                        return;
                    }
                    // Put to pending requests
                    Map<String, String> headersMap = ObjectMapperFactory.getObjectMapper().readValue(headers, Map.class);
                    RequestParameters requestParameters = new RequestParameters(resolvedUri.toString(), method, headersMap, body);
                    pendingRequestParams.put(requestParameters.getUrl(), requestParameters);
                } catch (Exception e) {
                    PrireRoLog.e(TAG, "Impossible to parse url", e);
                }
            }
        }
    }

    /**
     * Written from the JavaScript bridge thread and read from the thread calling
     * shouldInterceptRequest, hence the concurrent map.
     */
    protected Map<String, RequestParameters> pendingRequestParams = new ConcurrentHashMap<String, RequestParameters>();

    /**
     * Returns false for null or malformed URLs; any other host, including "localhost", is not
     * treated as local.
     */
    private static boolean isLocalUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            String host = new URL(url).getHost();
            return "0.0.0.0".equals(host) || "127.0.0.1".equals(host);
        } catch (MalformedURLException e) {
            return false;
        }
    }


    /**
     * Holds one captured XHR request, so shouldInterceptRequest can replay it against the local
     * database with its method, headers and body.
     */
    private class RequestParameters {
        private String url;
        private String method;
        private Map<String, String> headers;
        private String body;

        public RequestParameters(String url, String method, Map<String, String> headers, String body) {
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.body = body;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }


    /**
     * onPrireRoUrl receives "prirero" URLs from navigation and resource loads; checkUrlAllowed
     * returns true when any other URL may load in the view.
     */
    public interface WebViewPageListener {
        void onPrireRoUrl(String url);
        boolean checkUrlAllowed(String url);
    }

    /**
     * Performs the request synchronously on the calling thread; the parameters captured from
     * JavaScript supply method, headers and body, and without them it is a bodiless GET with no
     * extra headers.
     */
    @WorkerThread
    protected static Pair<InputStream, String> readCblInputStreamInfoInner(String url, RequestParameters requestParameters) throws IOException {
        InputStream bodyStream = null;
        if (requestParameters != null && requestParameters.getBody() != null) {
            // The body string is sent as UTF-8 bytes.
            bodyStream = new ByteArrayInputStream(requestParameters.getBody().getBytes("UTF-8"));
        }

        String method = "GET";
        if (requestParameters != null) {
            method = requestParameters.getMethod();
        }

        Map<String,String> headers = null;
        if (requestParameters != null) {
            headers = requestParameters.getHeaders();
        }

        InputStream responseStream;

        // Routes the request to the active event's device database instead of opening a network
        // connection.
        URLConnection conn = mApp.getActiveEvent().getDeviceDatabase().getRequestLocal(UrlBuilder.fromUrl(new URL(url)), method, bodyStream, headers);

        // Status 400 and above is turned into an IOException so callers fall back as if the read
        // failed.
        if (conn.getResponseCode() >= 400) {
            throw new IOException("Response " + conn.getResponseCode() + "/" + conn.getResponseMessage() + ", url: " + url);
        }

        // A parsed response body is served as its JSON bytes; without one, the raw response stream
        // is used.
        if (conn.getResponseBody() == null) {
            responseStream = conn.getResponseInputStream();
        } else {
            responseStream = new ByteArrayInputStream(conn.getResponseBody().getJson());
        }
        String mime = conn.getHeaderField("Content-Type");

        return Pair.of(responseStream, mime);
    }

    /**
     * Defers the local database request until the first read or close, so it runs on whatever
     * thread the WebView uses to consume the response.
     */
    private static class LazyInputStream extends InputStream {

        private final String url;
        private final RequestParameters requestParameters;
        private InputStream cblInputStream;

        public LazyInputStream(String url, RequestParameters requestParameters) {
            this.url = url;
            this.requestParameters = requestParameters;
        }

        @Override
        public int read() throws IOException {
            return getCblInputStream().read();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return getCblInputStream().read(buffer);
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            return getCblInputStream().read(buffer, byteOffset, byteCount);
        }

        @Override
        public void close() throws IOException {
            getCblInputStream().close();
        }

        @WorkerThread
        protected synchronized InputStream getCblInputStream() throws IOException {
            if (cblInputStream == null) {
                cblInputStream = readCblInputStreamInfoInner(url, requestParameters).getLeft();
            }

            return cblInputStream;
        }
    }



}
