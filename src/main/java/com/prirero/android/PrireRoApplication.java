/*
 * Sets up the process-wide services once in onCreate and hands them out through getters on the
 * singleton from getInstance. These services are the user agent, the parsed app manifest, a proxy
 * selector, a Couchbase Lite manager keeping its databases in the external "db" directory, an
 * OkHttp client, the device server descriptor, two crash reporters and the image loader. The class
 * also holds state that other components write and read: the active event (mirrored into the
 * AsEvent and AsNode statics by setActiveEvent), the resumed activity tracked by lifecycle
 * callbacks, battery readings, the push token and nav documents. The nested HttpListener thread
 * answers HTTP requests by passing each one to the Couchbase Lite router. startHttpServer starts
 * or replaces that thread and stores the choice, so onCreate restarts it on the next launch.
 */
package com.prirero.android;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.couchbase.lite.Manager;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.javascript.JavaScriptViewCompiler;
import com.couchbase.lite.router.Router;
import com.couchbase.lite.router.URLConnection;
import com.couchbase.lite.router.URLStreamHandlerFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.appscripts.context.AsEvent;
import com.prirero.android.appscripts.context.AsNode;
import com.prirero.android.concurrent.ThreadManager;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.prirero.android.metadata.PreferenceKeys;
import com.prirero.android.reporting.reporter.SentryAndroidReporter;
import com.prirero.android.reporting.reporter.SentryAppScriptsReporter;
import com.prirero.android.services.ChangesFeed;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.AndroidUDID;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.PrireRoProxySelector;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app: the Couchbase Lite manager and the local device server, the HTTP client, the
 * reporters and the image loader, and holds the state shared by every part of the app.
 */
public class PrireRoApplication extends Application {
    /**
     * Tag for log lines, including those HttpListener writes.
     */
    protected static final String TAG = PrireRoApplication.class.getSimpleName();

    /**
     * Port of the device server in URLs, and of the HTTP listener that diagnostics can start.
     */
    protected static final int DEVICE_SERVER_PORT = 5984;

    /**
     * Assigned in the constructor, so it is non-null as soon as the Application object exists,
     * even before onCreate has built the services; getters called that early return null fields.
     * Volatile so every thread sees the assignment.
     */
    private static volatile PrireRoApplication sInstance;

    private Manager mCouchbaseManager;
    private OkHttpClient mHttpClient;
    private PrireRoServer mDeviceServer;
    private SentryAndroidReporter mAndroidReporter;
    private SentryAppScriptsReporter mAppScriptsReporter;
    private String mUserAgent;
    /**
     * The app_manifest string resource parsed as JSON into a map; getAppManifest returns this same
     * map.
     */
    private Map<String, Object> mAppManifest;
    /**
     * Null while the listener is off; only replaced inside the synchronized startHttpServer.
     */
    private HttpListener mHttpListener;

    /**
     * Volatile so a write on one thread is visible to reads on others; each field is written and
     * read on its own, with no lock keeping several of them consistent together.
     */
    private volatile PrireRoEvent mActiveEvent;
    private volatile Activity mResumedActivity;
    private volatile String mGCMRegistrationToken;
    private volatile String mScreenSizeInPt;
    private volatile String mLastNavFragmentUri;
    private volatile double mBatteryLevel;
    /**
     * Starts as BATTERY_STATUS_UNKNOWN so readers get a defined status before the first
     * setBatteryStatus; level and plugged start at 0.
     */
    private volatile int mBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private volatile int mBatteryPlugged;
    private volatile boolean mBeaconsBackgroundScanningStopped;
    /**
     * A ConcurrentHashMap because getAllNavs hands out this live map for other components to fill
     * and read.
     */
    private final Map<String, Map<String, Object>> mAllNavs = new ConcurrentHashMap<>();

    public PrireRoApplication() {
        // Many classes copy the instance into static fields when they load
        sInstance = this;
    }

    /**
     * Returns null only if called before the framework has constructed the application object.
     */
    public static PrireRoApplication getInstance() {
        return sInstance;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        // The order of the steps below matters: the manager must exist before startHttpServer
        // hands it to a listener, and the reporters must exist before the crash handler that uses
        // them is installed.
        super.onCreate();

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup leaves the version empty. For example, branding "Brand", version
            // "2.1", release "9" and model "X1" give "Brand/2.1 (Android 9; X1)", and an empty
            // version gives "Brand/ (Android 9; X1)".
            version = "";
        }
        mUserAgent = getAppBranding() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        try {
            // Read as a raw Map, so the cast is unchecked. A resource that is not valid JSON stops
            // startup with IllegalStateException rather than leaving the manifest null.
            mAppManifest = ObjectMapperFactory.getObjectMapper().readValue(getString(R.string.app_manifest), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("Invalid app manifest resource", e);
        }

        // Installed before any HTTP client or listener is created; the previous default selector
        // is handed to the new one's constructor.
        ProxySelector.setDefault(new PrireRoProxySelector(ProxySelector.getDefault()));

        try {
            // Databases live where the pre-built snapshots are unzipped
            mCouchbaseManager = new Manager(new AndroidContext(this) {
                @Override
                public File getFilesDir() {
                    return PrireRoApplication.this.getExternalFilesDir("db");
                }
            }, Manager.DEFAULT_OPTIONS);
            // the event's design documents hold JavaScript views
            View.setCompiler(new JavaScriptViewCompiler());
        } catch (IOException e) {
            // The app cannot run without its local databases, so a manager that fails to open
            // stops startup.
            throw new IllegalStateException("Unable to start Couchbase Lite", e);
        }

        // One client shared by every caller of getHttpClient, so these timeouts (15 s to connect,
        // 30 s between reads) apply to all of them.
        mHttpClient = new OkHttpClient();
        mHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
        mHttpClient.setReadTimeout(30, TimeUnit.SECONDS);

        // Only describes the device server by scheme, host and port; the same port constant is
        // used by HttpListener and reported by getHttpServerListenerPort.
        mDeviceServer = new PrireRoServer("http", "0.0.0.0", DEVICE_SERVER_PORT);

        // Both reporters are built from the same DSN resource.
        mAndroidReporter = new SentryAndroidReporter(getString(R.string.sentry_dsn));
        mAppScriptsReporter = new SentryAppScriptsReporter(getString(R.string.sentry_dsn));
        // The handler installed before this one is kept so that a crash is first reported and then
        // still passed on, preserving the platform's normal crash handling.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable t) {
                mAndroidReporter.reportAppCrash(t);
                // With no earlier handler, nothing runs after the report.
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, t);
                }
            }
        });

        updateUniversalImageLoaderConfig();
        PrireRoLog.loadLogsPrefs();

        // Both build handlers on the thread that first asks for them: the main thread
        ServiceManager.getInstance();
        ChangesFeed.getInstance();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored override URL is used only while the override switch is on; otherwise an empty
        // string is passed.
        DirectoryService.setCustomDsUrl(prefs.getBoolean(PreferenceKeys.DS_OVERRIDE_ENABLED, false)
                ? prefs.getString(PreferenceKeys.LAST_DS_OVERRIDE_URL, "") : "");
        // Restarts the listener when the last startHttpServer call turned it on; this needs
        // mCouchbaseManager, which is set above.
        if (prefs.getBoolean(PreferenceKeys.CBL_HTTP_SERVER, false)) {
            startHttpServer(true);
        }

        // Only resume and pause are tracked; the other callbacks are required by the interface and
        // do nothing.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                mResumedActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The identity check keeps a late pause of an older activity, arriving after a
                // newer one has resumed, from clearing the newer one.
                if (mResumedActivity == activity) {
                    mResumedActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public PrireRoEvent getActiveEvent() {
        return mActiveEvent;
    }

    public void setActiveEvent(PrireRoEvent activeEvent) {
        // Passing null clears every AsEvent field. AsNode is only updated for an event with a node
        // URL, so earlier node info stays after clearing or when the new event has no node.
        mActiveEvent = activeEvent;
        // the scripts' ctx.event describes the active event, and its node is the event's own
        boolean active = activeEvent != null;
        // eid and appeid both receive the event id.
        AsEvent.eid = AsEvent.appeid = active ? activeEvent.getEventId() : null;
        AsEvent.actcode = active ? activeEvent.getActcode() : null;
        AsEvent.uuid = active ? activeEvent.getActivationUuid() : null;
        AsEvent.shortcode = active ? activeEvent.getShortCode() : null;
        AsEvent.pid = active ? activeEvent.getPersonId() : null;
        if (active && activeEvent.getNodeUrl() != null) {
            AsNode.setNodeInfo(PrireRoApi.getNodeApiEventUrl(activeEvent), activeEvent.getNodeDbUuid());
        }
    }

    public PrireRoServer getDeviceServer() {
        return mDeviceServer;
    }

    public Manager getCouchbaseManager() {
        return mCouchbaseManager;
    }

    public OkHttpClient getHttpClient() {
        return mHttpClient;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    /**
     * Value of the X-PrireRo-ID header: event, person and device of the active event; null
     * without one.
     */
    public String getEventXPrireRoId() {
        // The volatile field is read once, so the event id and person id come from the same event
        // even if another thread changes it. For example "E1:P7:<udid>"; a null person id prints
        // as "null" through string concatenation.
        PrireRoEvent event = mActiveEvent;
        return event == null ? null : event.getEventId() + ":" + event.getPersonId() + ":" + getDeviceUdid();
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Whether the current configuration shows two panes.
     */
    public boolean isDualPanes() {
        return getResources().getBoolean(R.bool.dual_panes);
    }

    public String getScreenSizeInPt() {
        return mScreenSizeInPt;
    }

    public void setScreenSizeInPt(String screenSizeInPt) {
        mScreenSizeInPt = screenSizeInPt;
    }

    /**
     * Aspect ratio class of the screen ("16:9", "16:10" or "4:3"), null before the size is known.
     */
    public Object getScreenDimensions() {
        // Read once into a local for the same reason as above.
        String size = mScreenSizeInPt;
        if (size == null) {
            return null;
        }
        // Expects "WxH", e.g. "568x320": 568/320 = 1.775 gives "16:9", 1280x800 gives 1.6 and
        // "16:10", 1024x768 gives 1.33 and "4:3". Taking max over min ignores orientation. A value
        // without "x" or with non-numeric parts throws.
        String[] wh = size.split("x");
        float w = Float.parseFloat(wh[0]);
        float h = Float.parseFloat(wh[1]);
        float ratio = Math.max(w, h) / Math.min(w, h);
        return ratio >= 1.7f ? "16:9" : ratio >= 1.5f ? "16:10" : "4:3";
    }

    public String getAppActivationScheme() {
        return getString(R.string.app_activation_scheme);
    }

    public String getAppBranding() {
        return getString(R.string.app_branding);
    }

    public String getAppBuildDate() {
        return getString(R.string.app_build_date);
    }

    public String getAppBranch() {
        return getString(R.string.app_branch);
    }

    public String getAppCommit() {
        return getString(R.string.app_commit);
    }

    public Object getAppManifest() {
        return mAppManifest;
    }

    public String getDeviceUdid() {
        return AndroidUDID.getUdid();
    }

    public String getGCMRegistrationToken() {
        return mGCMRegistrationToken;
    }

    public void setGCMRegistrationToken(String token) {
        mGCMRegistrationToken = token;
    }

    public double getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(double batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public int getBatteryStatus() {
        return mBatteryStatus;
    }

    public void setBatteryStatus(int batteryStatus) {
        mBatteryStatus = batteryStatus;
    }

    public int getBatteryPlugged() {
        return mBatteryPlugged;
    }

    public void setBatteryPlugged(int batteryPlugged) {
        mBatteryPlugged = batteryPlugged;
    }

    public boolean isBeaconsBackgroundScanningStopped() {
        return mBeaconsBackgroundScanningStopped;
    }

    public void setBeaconsBackgroundScanningStopped(boolean stopped) {
        mBeaconsBackgroundScanningStopped = stopped;
    }

    public void setLastRestoredNavFragmentUri(String uri) {
        mLastNavFragmentUri = uri;
    }

    public String getLastNavFragmentUri() {
        return mLastNavFragmentUri;
    }

    /**
     * Nav documents by doc id, as the changes feed last saw them.
     */
    public Map<String, Map<String, Object>> getAllNavs() {
        return mAllNavs;
    }

    /**
     * FragmentManager of the resumed activity, null while none is resumed.
     */
    public FragmentManager getJsFragmentManager() {
        Activity activity = mResumedActivity;
        // Reads the volatile field once, so the null check and the call use the same activity.
        return activity == null ? null : activity.getFragmentManager();
    }

    /**
     * Starts or stops the HTTP listener over the local databases, and keeps the choice for the
     * next start.
     */
    public synchronized void startHttpServer(boolean start) {
        // Written with apply(), so the preference is saved in the background; it is stored before
        // the listener is touched, even if the new listener later fails to bind.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(PreferenceKeys.CBL_HTTP_SERVER, start).apply();
        // Any running listener is closed first, so calling with true restarts it, and calling with
        // false stops it.
        if (mHttpListener != null) {
            mHttpListener.close();
            mHttpListener = null;
        }
        if (start) {
            // The new thread binds the port itself; a bind failure is only logged from that thread
            // and does not reach this caller.
            mHttpListener = new HttpListener(mCouchbaseManager, DEVICE_SERVER_PORT);
            mHttpListener.start();
        }
    }

    public int getHttpServerListenerPort() {
        return DEVICE_SERVER_PORT;
    }

    /**
     * (Re)initialises the image loader on ThreadManager's image executor.
     */
    public void updateUniversalImageLoaderConfig() {
        // init does not replace a configuration that is already set, so a loader that is already
        // set up is destroyed first to let the new configuration take effect.
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
        // Memory and disk caching become the default for every display call that brings no options
        // of its own.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageLoader.init(new ImageLoaderConfiguration.Builder(this)
                .taskExecutor(ThreadManager.getThreadPoolExecutorImageLoader())
                .defaultDisplayImageOptions(options)
                // device-server URLs through the router, node URLs with the event's key
                .imageDownloader(new BaseImageDownloader(this) {
                    @Override
                    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
                        return new UrlLoader(imageUri, Collections.singletonMap("Accept", "*/*")).getInputStream();
                    }
                })
                .build());
    }

    public SentryAppScriptsReporter getAppScriptsReporter() {
        return mAppScriptsReporter;
    }

    public SentryAndroidReporter getAndroidReporter() {
        return mAndroidReporter;
    }

    /**
     * A small HTTP/1.1 server answering each request with the Couchbase Lite router, one
     * connection at a time, for looking at the local databases from another machine.
     */
    private static class HttpListener extends Thread {
        private final Manager mManager;
        private final int mPort;
        /**
         * Created and closed only while holding the listener's monitor.
         */
        private ServerSocket mServerSocket;
        /**
         * Volatile because close() sets it from another thread while run() checks it between
         * connections.
         */
        private volatile boolean mClosed;

        HttpListener(Manager manager, int port) {
            super("CBL HTTP listener");
            mManager = manager;
            mPort = port;
            // Registers the cblite URL scheme so the URLs built in serve open router connections;
            // the Error from a repeated registration by a later listener is ignored.
            URLStreamHandlerFactory.registerSelfIgnoreError();
        }

        @Override
        public void run() {
            try {
                // Creating the socket under the monitor, after checking mClosed, means a close()
                // that ran before the thread started wins and no socket is opened, and a close()
                // during creation waits until the socket exists so it can close it.
                synchronized (this) {
                    if (mClosed) {
                        return;
                    }
                    mServerSocket = new ServerSocket(mPort);
                }
                while (!mClosed) {
                    // Connections are accepted and served on this single thread, so a slow request
                    // holds up every later one.
                    Socket socket = mServerSocket.accept();
                    try {
                        serve(socket);
                    } catch (IOException e) {
                        PrireRoLog.w(TAG, "HTTP listener request failed", e);
                    } finally {
                        // Each socket carries exactly one request and is closed afterwards, which
                        // matches the "Connection: close" header sent in serve.
                        socket.close();
                    }
                }
            } catch (IOException e) {
                // close() makes accept throw; with mClosed set, that exception is the expected way
                // out and is not logged.
                if (!mClosed) {
                    PrireRoLog.e(TAG, "HTTP listener stopped", e);
                }
            }
        }

        synchronized void close() {
            // The flag is set before the socket is closed, so run() already sees it when accept
            // fails.
            mClosed = true;
            try {
                if (mServerSocket != null) {
                    mServerSocket.close();
                }
            } catch (IOException ignored) {
            }
        }

        private void serve(Socket socket) throws IOException {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            URLConnection conn = (URLConnection) new URL("cblite://localhost" + requestLine[1]).openConnection();
            conn.setRequestMethod(requestLine[0]);
            int length = 0;
            // Headers are copied until the empty line; readLine returns "" at the end of the
            // stream, so a cut-off request also ends the loop.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                conn.setRequestProperty(name, value);
                if ("Content-Length".equalsIgnoreCase(name)) {
                    length = Integer.parseInt(value);
                }
            }
            // Without a Content-Length header the length stays 0 and no body is read.
            if (length > 0) {
                byte[] body = new byte[length];
                // read may return fewer bytes than asked, so the loop runs until length bytes have
                // arrived; an early end of stream throws, and run logs it.
                for (int read = 0; read < length; ) {
                    int n = in.read(body, read, length - read);
                    if (n < 0) {
                        throw new IOException("Request body cut short");
                    }
                    read += n;
                }
                // These flags and the request stream are how the body reaches the router.
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestInputStream(new ByteArrayInputStream(body));
            }

            Router router = new Router(mManager, conn);
            // The response is taken from conn as soon as start and stop return, so only what the
            // router has written by then is sent.
            router.start();
            router.stop();

            byte[] body;
            // The router gives either a body object, which is serialised to JSON bytes, or a
            // stream, which is copied fully below.
            if (conn.getResponseBody() != null) {
                body = conn.getResponseBody().getJson();
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream responseStream = conn.getResponseInputStream();
                if (responseStream != null) {
                    byte[] buffer = new byte[8192];
                    // The copy stops when read returns 0 or -1.
                    for (int n; (n = responseStream.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    responseStream.close();
                }
                body = bytes.toByteArray();
            }

            // The status line has the code but no reason phrase, e.g. "HTTP/1.1 200 \r\n".
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(conn.getResponseCode()).append(" \r\n");
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                // The entry with a null key is skipped, and the router's Content-Length is dropped
                // because it is rebuilt from the actual body size below.
                if (header.getKey() != null && !"Content-Length".equalsIgnoreCase(header.getKey())) {
                    for (String value : header.getValue()) {
                        head.append(header.getKey()).append(": ").append(value).append("\r\n");
                    }
                }
            }
            head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes("UTF-8"));
            out.write(body);
            out.flush();
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            // Each byte becomes one char with no charset decoding; '\r' is dropped, and reading
            // stops at '\n' or at the end of the stream, so an empty stream yields "".
            for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }
    }
}
