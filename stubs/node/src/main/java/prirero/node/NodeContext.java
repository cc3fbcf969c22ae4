// Node server stand-in: the Couchbase Lite context of its databases, on the app's sqlite-jdbc storage engine.
package prirero.node;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;

/**
 * The AndroidContext stand-in (always online, sqlite-jdbc storage), with no Android context: the
 * databases live in a folder of their own.
 */
class NodeContext extends AndroidContext {
    private final File mDir;

    NodeContext(File dir) {
        super(null);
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
    public String getUserAgent() {
        return "PrireRoNodeStandIn/1.0";
    }
}
