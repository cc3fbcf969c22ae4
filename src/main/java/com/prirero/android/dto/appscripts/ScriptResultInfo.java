/*
 * Maps a script result object. The "status" string goes through setStatusString, which matches the
 * enum names without regard to case, so "Successful" and "FAILED" both work. Any other value keeps
 * UNDEFINED.
 */
package com.prirero.android.dto.appscripts;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.services.gcm.content.MessageInfo;

/**
 * Result object of a node app script: {"status": "successful"|"failed", "message": {title, body}}.
 */
public class ScriptResultInfo {

    /**
     * Stays UNDEFINED when the JSON has no "status" key, because the setter then never runs.
     */
    protected ScriptResultStatus status = ScriptResultStatus.UNDEFINED;
    @JsonProperty("message") protected MessageInfo messageInfo;

    public ScriptResultStatus getStatus() {
        return status;
    }

    @JsonProperty("status")
    void setStatusString(String statusString) {
        status = ScriptResultStatus.fromString(statusString);
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public enum ScriptResultStatus {
        SUCCESSFUL, FAILED, UNDEFINED;

        /**
         * A null or unknown string matches no name and yields UNDEFINED. equalsIgnoreCase returns
         * false for null.
         */
        static ScriptResultStatus fromString(String statusString) {
            for (ScriptResultStatus status : values()) {
                if (status.name().equalsIgnoreCase(statusString)) {
                    return status;
                }
            }
            return UNDEFINED;
        }
    }
}
