/*
 * Typed counterpart of SourceConsumer, receiving a value already converted to T. Loaders call the
 * package-private handleTypedSource or handleError, which log and swallow exceptions thrown by
 * subclass callbacks.
 */
package com.prirero.android.models.ds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.utils.PrireRoLog;

public abstract class TypedSourceConsumer<T> {

    protected static final String TAG = TypedSourceConsumer.class.getSimpleName();

    void handleTypedSource(T typedSource) {
        try {
            onTypedSourceLoaded(typedSource);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Error at processing of typed source: [1543]", e);
        }
    }

    protected void onError() {
        if (PrireRoLog.isShowAppLogs()) {
            ErrorUiNotifier.toast(1541, "general.operation_failed");
        }
    }

    void handleError(Throwable e) {
        try {
            PrireRoLog.e(TAG, "Error at loading typed source: [1541]", e);
            CrittercismSentry.logHandledException(e);

            onError();
        } catch (Exception errorProcessingException) {
            PrireRoLog.e(TAG, "Error at processing typed source's loading error: [1545]", errorProcessingException);
        }
    }

    /**
     * Jackson's TypeReference reads its type argument from the subclass declaration, so callers
     * need an anonymous subclass such as new ResultType<List<X>>() {} for the concrete type to
     * reach the loader.
     */
    public static class ResultType<T> extends TypeReference<T> { }

    public abstract void onTypedSourceLoaded(T typedSource);
}
