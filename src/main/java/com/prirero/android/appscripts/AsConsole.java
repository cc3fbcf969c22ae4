package com.prirero.android.appscripts;

import com.prirero.android.utils.PrireRoLog;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The global `console` of App Scripts; writes to the app log, so output shows only when app logs
 * are enabled.
 */
public class AsConsole {

    protected static final String TAG = AsConsole.class.getSimpleName();

    /**
     * log and debug both write at debug level.
     */
    public void log(Object... args) {
        PrireRoLog.d(TAG, format(args));
    }

    public void debug(Object... args) {
        PrireRoLog.d(TAG, format(args));
    }

    public void info(Object... args) {
        PrireRoLog.i(TAG, format(args));
    }

    public void warn(Object... args) {
        PrireRoLog.w(TAG, format(args));
    }

    public void error(Object... args) {
        PrireRoLog.e(TAG, format(args));
    }

    /**
     * Joins the arguments with spaces; JS objects and arrays are written as JSON.
     */
    private static String format(Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (arg instanceof Scriptable) {
                // stringify needs the top-level scope of the object's own script.
                Scriptable scope = ScriptableObject.getTopLevelScope((Scriptable) arg);
                // Relies on being called while a script runs on this thread, where a current
                // Context is set.
                arg = NativeJSON.stringify(Context.getCurrentContext(), scope, arg, null, null);
            }
            // Context.toString gives JS string forms, e.g. 1.0 prints as "1" and undefined as
            // "undefined".
            sb.append(Context.toString(arg));
        }
        return sb.toString();
    }
}
