/*
 * Holds the code and text that Jackson reads from an error body. getErrorCode unboxes the Integer,
 * so callers check isErrorCodePresent first.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Error body of the directory service or a node: {"error_code": 2100, "error_text": "..."}.
 */
public class ServiceErrorInfo {

    @JsonProperty("error_code") protected Integer errorCode;
    @JsonProperty("error_text") protected String errorText;

    public boolean isErrorCodePresent() {
        return errorCode != null;
    }

    /**
     * Precondition: isErrorCodePresent() is true. A null code throws NullPointerException on
     * unboxing.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("error_code", errorCode)
                .add("error_text", errorText)
                .toString();
    }
}
