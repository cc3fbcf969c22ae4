/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.prirero.android.api.exceptions;

public class FindUserException extends RuntimeException {

    public FindUserException(String message) {
        super(message);
    }
}
