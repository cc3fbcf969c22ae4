// Node server stand-in: the Couchbase Lite context of its databases, on the app's sqlite-jdbc storage engine.
package prirero.node;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import java.io.File;

/**
 * Keeps the databases in a folder of its own and hands out the storage engine factory of the
 * AndroidContext stand-in, which needs no Android context for it.
 */
class NodeContext implements Context {
    private final File mDir;
    private final SQLiteStorageEngineFactory mFactory = new AndroidContext(null).getSQLiteStorageEngineFactory();
    private NetworkReachabilityManager mReachability = new NetworkReachabilityManager() {
        @Override
        public void startListening() {
        }

        @Override
        public void stopListening() {
        }

        @Override
        public boolean isOnline() {
            return true;
        }
    };

    NodeContext(File dir) {
        mDir = dir;
    }

    @Override
    public File getFilesDir() {
        return mDir;
    }

    @Override
    public File getTempDir() {
        return mDir;
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager manager) {
        mReachability = manager;
    }

    @Override
    public NetworkReachabilityManager getNetworkReachabilityManager() {
        return mReachability;
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return mFactory;
    }

    @Override
    public String getUserAgent() {
        return "PrireRoNodeStandIn/1.0";
    }
}
