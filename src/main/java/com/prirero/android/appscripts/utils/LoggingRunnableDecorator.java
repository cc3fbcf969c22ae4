/*
 * Wraps a Runnable so that any failure is logged and reported before being rethrown, with Rhino
 * script errors going to the script error reporter and every other Throwable to the Android
 * reporter.
 */
package com.prirero.android.appscripts.utils;

import com.google.common.base.Verify;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.utils.PrireRoLog;

import org.mozilla.javascript.RhinoException;

public class LoggingRunnableDecorator implements Runnable {
    protected final static String TAG = LoggingRunnableDecorator.class.getSimpleName();
    final Runnable jsRelatedRunnable;

    public LoggingRunnableDecorator(Runnable jsRelatedRunnable) {
        this.jsRelatedRunnable = jsRelatedRunnable;
    }

    @Override
    public void run() {
        try {
            // A null delegate throws VerifyException here, which falls into the generic Throwable
            // branch rather than the Rhino one.
            Verify.verifyNotNull(jsRelatedRunnable, "jsRelatedRunnable is NULL");

            jsRelatedRunnable.run();

        } catch (RhinoException t) {

            PrireRoLog.e(TAG, "Error at running JS: ", t);

            PrireRoApplication app = PrireRoApplication.getInstance();
            app.getAppScriptsReporter().reportAppScriptError(t);

            // Rethrowing keeps the failure visible to whatever runs this wrapper, such as an
            // executor.
            throw t;

        } catch (Throwable t) {
            PrireRoLog.e(TAG, "Java error at running JS: ", t);

            PrireRoApplication app = PrireRoApplication.getInstance();
            app.getAndroidReporter().reportJsRelatedException(t);

            throw t;

        }
    }
}
