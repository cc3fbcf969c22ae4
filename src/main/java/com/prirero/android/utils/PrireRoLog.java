/*
 * Wraps android.util.Log so that calls at every level, errors included, are written only while
 * showAppLogs is true; both flags start false. A separate flag, showDbLogs, controls the Couchbase
 * Lite log level. The static initializer turns database logging off right away. loadLogsPrefs
 * reads both flags from the default shared preferences in a SimpleTask, and then sets the database
 * level to WARN or back to off.
 */
package com.prirero.android.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.couchbase.lite.Manager;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.SimpleTask;

/**
 * A simple logging helper class which only logs when enabled in the preferences.
 */
public class PrireRoLog {
    private static boolean showAppLogs = false;
    private static boolean showDbLogs = false;

    // Disable database logs until preference loaded/set
    static {
        // Until loadLogsPrefs has finished, the Couchbase tags stay above ASSERT, so they log
        // nothing.
        setDbLogLevel(com.couchbase.lite.util.Log.ASSERT + 1);
    }

    /** Sets the level of every Couchbase Lite log tag; above ASSERT nothing is logged. */
    private static void setDbLogLevel(int level) {
        // Each tag has to be set one by one. A tag left out of this list keeps whatever level
        // Couchbase Lite gives it.
        for (String tag : new String[]{"CBLite", "Sync", "Batcher", "SyncAsyncTask", "RemoteRequest", "View", "Query",
                "ChangeTracker", "Router", "Database", "Listener", "MultistreamWriter", "BlobStore", "SymmetricKey", "Action"}) {
            Manager.enableLogging(tag, level);
        }
    }

    public static boolean isShowAppLogs() {
        return showAppLogs;
    }

    public static boolean isShowDbLogs() {
        return showDbLogs;
    }

    /**
     * Returns without waiting: the flags change only when the task runs. Application log calls
     * made before then are dropped, because showAppLogs is still false.
     */
    public static void loadLogsPrefs() {
        try {
            new SimpleTask() {
                @Override
                protected void doInBackground() throws Exception {
                    // The preference keys are "appLogs" and "dbLogs", and a missing key counts as
                    // false.
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(PrireRoApplication.getInstance().getApplicationContext());
                    showAppLogs = prefs.getBoolean("appLogs", false);
                    showDbLogs = prefs.getBoolean("dbLogs", false);
                }

                @Override
                protected void onSuccess() {
                    // Database warnings only when db logs are enabled
                    if (PrireRoLog.isShowDbLogs()) {
                        setDbLogLevel(com.couchbase.lite.util.Log.WARN);
                    } else {
                        setDbLogLevel(com.couchbase.lite.util.Log.ASSERT + 1);
                    }
                }
            }.execute();
        } catch (Exception exp) {
            // This uses android.util.Log directly, so the message appears even while application
            // logging is turned off.
            Log.e("PrireRoLog", "Unable to get shared preferences");
        }
    }

    public static void v(String tag, String msg) {
        if (showAppLogs) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Exception e) {
        if (showAppLogs) {
            Log.v(tag, msg, e);
        }
    }

    public static void v(String tag, String msg, Throwable throwable) {
        if (showAppLogs) {
            Log.v(tag, msg, throwable);
        }
    }

    public static void d(String tag, String msg) {
        if (showAppLogs) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Exception e) {
        if (showAppLogs) {
            Log.d(tag, msg, e);
        }
    }

    public static void d(String tag, String msg, Throwable throwable) {
        if (showAppLogs) {
            Log.d(tag, msg, throwable);
        }
    }

    public static void i(String tag, String msg) {
        if (showAppLogs) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Exception e) {
        if (showAppLogs) {
            Log.i(tag, msg, e);
        }
    }

    public static void i(String tag, String msg, Throwable throwable) {
        if (showAppLogs) {
            Log.i(tag, msg, throwable);
        }
    }

    public static void w(String tag, Throwable throwable) {
        if (showAppLogs) {
            Log.w(tag, throwable);
        }
    }

    public static void w(String tag, String msg) {
        if (showAppLogs) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Exception e) {
        if (showAppLogs) {
            Log.w(tag, msg, e);
        }
    }

    public static void w(String tag, String msg, Throwable throwable) {
        if (showAppLogs) {
            Log.w(tag, msg, throwable);
        }
    }

    /**
     * Errors are filtered by the same showAppLogs flag as the other levels, so with application
     * logs off they are dropped as well.
     */
    public static void e(String tag, String msg) {
        if (showAppLogs) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Exception e) {
        if (showAppLogs) {
            Log.e(tag, msg, e);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (showAppLogs) {
            Log.e(tag, msg, throwable);
        }
    }

}
