package com.prirero.android.api.exceptions;

import java.io.IOException;

/**
 * A document operation failed (not found, HTTP status, Couchbase Lite error).
 */
public class DatabaseOperationException extends IOException {

    /**
     * An IOException, so it passes through IOException throws clauses and catch blocks.
     */
    public DatabaseOperationException(String message) {
        super(message);
    }

    public DatabaseOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
