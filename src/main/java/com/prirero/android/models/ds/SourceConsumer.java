/*
 * Base for receivers of untyped source items, where subclasses implement onSourceLoaded and may
 * override onError. Loaders in this package call handleSource or handleError, which shield them
 * from exceptions thrown by that subclass code.
 */
package com.prirero.android.models.ds;

import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;
import java.util.Map;

public abstract class SourceConsumer {

    protected static final String TAG = SourceConsumer.class.getSimpleName();

    /**
     * An exception from onSourceLoaded is only logged; it does not trigger handleError or onError.
     */
    void handleSource(List<Map<String, Object>> sourceItems) {
        try {
            onSourceLoaded(sourceItems);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Error at processing of source items: [1542]", e);
        }
    }

    /**
     * The default shows a toast only when app logs are enabled, so otherwise a failure passes
     * silently unless overridden.
     */
    protected void onError() {
        if (PrireRoLog.isShowAppLogs()) {
            ErrorUiNotifier.toast(1540, "general.operation_failed");
        }
    }

    /**
     * Logs and reports the error before calling onError, so an override that throws still leaves
     * the failure logged and reported.
     */
    void handleError(Throwable e) {
        try {
            PrireRoLog.e(TAG, "Error at loading source: [1540]", e);
            CrittercismSentry.logHandledException(e);

            onError();
        } catch (Exception errorProcessingException) {
            PrireRoLog.e(TAG, "Error at processing source items' loading error: [1544]", errorProcessingException);
        }
    }

    public abstract void onSourceLoaded(List<Map<String, Object>> sourceItems);
}
