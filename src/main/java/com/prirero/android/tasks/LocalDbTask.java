package com.prirero.android.tasks;

import java.io.IOException;

/**
 * Base for tasks working on the local databases. A LocalDbException is not a BackEndException, so
 * BackEndTask routes it to onWorkflowError, which only reports it.
 */
public abstract class LocalDbTask<Params, Progress, Result> extends BackEndTask<Params, Progress, Result> {

    /**
     * Failure of the local storage, carrying the UI error code and message key like
     * BackEndException.
     */
    public static class LocalDbException extends IOException {

        public LocalDbException(int uiErrorCode, String errorMessageKey, Throwable rootCause) {
            // The message joins code and key with "; ", e.g. 42 and "db.write_failed" give "42;
            // db.write_failed".
            super(uiErrorCode + "; " + errorMessageKey, rootCause);
        }
    }
}
