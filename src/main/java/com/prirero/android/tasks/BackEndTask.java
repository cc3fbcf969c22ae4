package com.prirero.android.tasks;

import android.support.annotation.CallSuper;

import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * BackEndTask: An asynchronous task that takes care of differentiating back-end errors
 * from, workflow and other errors.
 *
 * Back-end errors are passed to the onServiceError callback, all other errors to the
 * onWorkflowError callback.
 *
 * @param <Params> Type of param variable(s)
 * @param <Progress> Type of progress indicator
 * @param <Result> Type to return on execution completion
 */
public abstract class BackEndTask<Params, Progress, Result> extends AsyncTask<Params,Progress,Result> {

    private static final String TAG = BackEndTask.class.getSimpleName();

    @Override
    protected void onError(Throwable throwable) {

        // Failures from a wrapped future arrive as ExecutionException; the real error is its
        // cause, so it must be unwrapped before the type test or a BackEndException would be
        // routed as a workflow error.
        if(throwable instanceof ExecutionException) {
            // Unpack the cause from ExecutionException..
            throwable = throwable.getCause();
        }

        // Only BackEndException goes to onServiceError; every other Throwable, including a plain
        // IOException, goes to onWorkflowError.
        if(throwable instanceof BackEndException) {
            // This is a back-end communication error..
            onServiceError((BackEndException) throwable);
        }
        else {
            // Some other error(.. let your subclass check for back-end error anyway)
            onWorkflowError(throwable);
        }
    }

    /**
     * <p>Service errors are always connected to a directly reachable back-end service.</p>
     *
     * <p>NOTE: It's a good idea to first call this implementation when overriding,
     *          an make sure to provide an appropriate message
     *          and corresponding (detailed) error code for logging.</p>
     *
     * @param error service communication error
     */
    @CallSuper
    protected void onServiceError(BackEndException error) {
        // Logs, shows a dialog and reports, in that order; overriding subclasses keep all three by
        // calling super first.
        PrireRoLog.e(TAG, "An error at communicating to REST service: ", error);

        // The title may be null when the exception was built without one; the dialog receives it
        // unchanged.
        ErrorUiNotifier.showDialog(error.getUiErrorCode(),
                error.getErrorMessageKey(),
                error.getLocalizedMessageTitle());

        // Always report service errors.
        CrittercismSentry.logHandledException(error);
    }

    /**
     * <p>Used for other kinds of workflow errors, that did not occur at a (directly)
     * reachable back-end service.</p>
     *
     * <p>NOTE: It's a good idea to first call this implementation when overriding,
     *          an make sure to provide an appropriate message
     *          and corresponding (detailed) error code for logging.</p>
     *
     * @param error local error
     */
    @CallSuper
    protected void onWorkflowError(Throwable error) {
        // Workflow errors are only reported, not shown to the user; subclasses that want a dialog
        // must add it.
        CrittercismSentry.logHandledException(error);
    }

    /**
     * Specialized variant of an IOException, that can be handled separately from local errors
     * and specifically allows providing an UI error code.
     */
    public static class BackEndException extends IOException {

        private static final long serialVersionUID = 3720441522555284487L;

        /**
         * Builds the exception message, for example code 1150 with key
         * "instantiation.invalid_activation_code" gives "1150;
         * instantiation.invalid_activation_code".
         */
        private static String toLogMessage(int uiErrorCode, String errorMessageKey) {
            return uiErrorCode + "; " + errorMessageKey;
        }

        private final int uiErrorCode;
        private final String errorMessageKey;
        /**
         * Not final because only the three-argument constructor sets it; the other constructors
         * leave it null.
         */
        private String localizedMessageTitle;

        /**
         * @param uiErrorCode A detailed error code that is to be displayed to the user
         *                    (if there is a dialog that displays errors)
         * @param errorMessageKey Key of the error message to display
         * @param rootCause  The original exception
         */
        public BackEndException(int uiErrorCode, String errorMessageKey, Throwable rootCause) {
            super(toLogMessage(uiErrorCode, errorMessageKey), rootCause);
            this.uiErrorCode = uiErrorCode;
            this.errorMessageKey = errorMessageKey;
        }

        /**
         * @param uiErrorCode A detailed error code that is to be displayed to the user
         *                    (if there is a dialog that displays errors)
         * @param errorMessageKey Key of the error message to display
         */
        public BackEndException(int uiErrorCode, String errorMessageKey) {
            super(toLogMessage(uiErrorCode, errorMessageKey));
            this.uiErrorCode = uiErrorCode;
            this.errorMessageKey = errorMessageKey;
        }

        /**
         * @param uiErrorCode Ui error code
         * @param localizedMessageTitle Title shown with the error message
         * @param errorMessageKey Key of the error message to display
         */
        public BackEndException(int uiErrorCode, String localizedMessageTitle, String errorMessageKey) {
            // Delegates first so the code and key are set and the message built, then the title is
            // added.
            this(uiErrorCode, errorMessageKey);
            this.localizedMessageTitle = localizedMessageTitle;
        }

        public String getErrorMessageKey() {
            return errorMessageKey;
        }

        public int getUiErrorCode() {
            return uiErrorCode;
        }

        public String getLocalizedMessageTitle() {
            return localizedMessageTitle;
        }
    }
}
