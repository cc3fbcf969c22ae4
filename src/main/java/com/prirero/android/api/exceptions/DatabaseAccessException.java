package com.prirero.android.api.exceptions;

/**
 * A database cannot be opened or created, or its server cannot be reached.
 */
public class DatabaseAccessException extends Exception {

    /**
     * Extends Exception, not IOException, so IOException handlers do not catch it.
     */
    public DatabaseAccessException(String message) {
        super(message);
    }

    public DatabaseAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
