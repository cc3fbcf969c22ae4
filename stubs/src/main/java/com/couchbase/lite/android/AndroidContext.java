// Stands in for couchbase-lite-android's AndroidContext, whose native SQLite has no build for this platform: storage runs on sqlite-jdbc.
package com.couchbase.lite.android;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.couchbase.lite.Context;
import com.couchbase.lite.Manager;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import java.io.File;

public class AndroidContext implements Context {
    private final android.content.Context mWrappedContext;
    private NetworkReachabilityManager mNetworkReachabilityManager = new NetworkReachabilityManager() {
        // Both listening methods are empty, so listeners are never told of connectivity changes
        // and only isOnline reads the network; Couchbase Lite's Android reachability manager
        // registers for connectivity broadcasts and notifies its listeners.
        @Override
        public void startListening() {
        }

        @Override
        public void stopListening() {
        }

        @Override
        public boolean isOnline() {
            NetworkInfo info = ((ConnectivityManager) mWrappedContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    };

    public AndroidContext(android.content.Context wrappedContext) {
        mWrappedContext = wrappedContext;
    }

    @Override
    public File getFilesDir() {
        return mWrappedContext.getFilesDir();
    }

    @Override
    public File getTempDir() {
        return mWrappedContext.getCacheDir();
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        mNetworkReachabilityManager = networkReachabilityManager;
    }

    @Override
    public NetworkReachabilityManager getNetworkReachabilityManager() {
        return mNetworkReachabilityManager;
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return JdbcSQLiteStorageEngine::new;
    }

    @Override
    public String getUserAgent() {
        return Manager.getUserAgent();
    }
}
