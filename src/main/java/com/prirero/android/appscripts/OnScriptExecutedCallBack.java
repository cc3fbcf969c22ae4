package com.prirero.android.appscripts;

import com.prirero.android.PrireRoApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Receives the outcome of a script: what it passes to done(err, result), or the error that kept
 * it from running. Without a UiThreader the hooks run on the calling thread, so a caller may block
 * on them; with one they run on the Android main thread.
 */
public abstract class OnScriptExecutedCallBack {

    /**
     * Null when built with the no-argument constructor; then both hooks run on the calling thread.
     */
    private final UiThreader mUiThreader;
    private String mJsScriptName;
    private Map<String, Object> mJsScriptParams;

    public OnScriptExecutedCallBack() {
        this(null);
    }

    public OnScriptExecutedCallBack(UiThreader uiThreader) {
        mUiThreader = uiThreader;
    }

    /**
     * @param resultObj the script result as plain Java: Maps, Lists, Strings, Integer/Long for
     *                  whole numbers, Double otherwise.
     */
    protected abstract void onSuccessResult(Object resultObj);

    protected abstract void onErrorResult(Throwable error);

    /**
     * Used only when reporting Rhino errors; set it before running the script so that reports
     * carry its name and params.
     */
    void setJsScriptNameAndParams(String jsScriptName, Map<String, Object> params) {
        mJsScriptName = jsScriptName;
        mJsScriptParams = params;
    }

    void handleErrorResult(String message) {
        deliver(null, new IllegalStateException(message));
    }

    /**
     * Script errors thrown by Rhino are reported with the name and params of the script.
     */
    void handleErrorResult(Exception exception) {
        if (exception instanceof RhinoException) {
            PrireRoApplication.getInstance().getAppScriptsReporter()
                    .reportAppScriptError((RhinoException) exception, mJsScriptName, mJsScriptParams);
        }
        deliver(null, exception);
    }

    /**
     * Called with the arguments of done(err, result): an err other than null or undefined is an
     * error, otherwise result is the outcome.
     */
    void onDone(Object[] args) {
        // done() with no arguments counts as success with a null result.
        Object error = args.length > 0 ? args[0] : null;
        // A wrapped Java object is unwrapped, so a Java Throwable passed as err is delivered as
        // itself.
        if (error instanceof Wrapper) {
            error = ((Wrapper) error).unwrap();
        }
        // Both null and undefined mean no error.
        if (error != null && error != Undefined.instance) {
            // A non-Throwable err, such as a JS string or object, is wrapped in
            // ErrorResultException.
            deliver(null, error instanceof Throwable ? (Throwable) error : new ErrorResultException(error));
        } else {
            deliver(args.length > 1 ? toJava(args[1]) : null, null);
        }
    }

    /**
     * Exactly one hook runs per delivery; a non-null error wins over any result.
     */
    private void deliver(final Object result, final Throwable error) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    onErrorResult(error);
                } else {
                    onSuccessResult(result);
                }
            }
        };
        if (mUiThreader != null) {
            mUiThreader.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Copies a value from JS into plain Java, as Jackson would read the same JSON: objects become
     * HashMaps, arrays ArrayLists, strings Strings, whole numbers Integer (Long when larger) and
     * undefined null.
     */
    public static Object toJava(Object value) {
        // Wrapped Java objects are returned as they are, not converted further.
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        } else if (value instanceof NativeArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (NativeArray) value) {
                list.add(toJava(item));
            }
            return list;
        } else if (value instanceof NativeObject) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<Object, Object> entry : ((NativeObject) value).entrySet()) {
                // Keys are turned into strings: a numeric key 1 becomes "1".
                map.put(String.valueOf(entry.getKey()), toJava(entry.getValue()));
            }
            return map;
        } else if (value instanceof CharSequence) {
            return value.toString();
        } else if (value instanceof Double && (Double) value % 1 == 0) {
            long number = ((Double) value).longValue();
            // The Object casts stop the conditional from promoting the int to long, which would
            // box every whole number as Long.
            return number == (int) number ? (Object) (int) number : (Object) number;
        }
        // Everything else, such as a Boolean, a non-whole Double or null, passes through
        // unchanged.
        return value == Undefined.instance ? null : value;
    }
}
