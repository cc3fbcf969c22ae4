/*
 * Keeps the raw "result" value of an access-check answer and maps it into a ScriptResultInfo again
 * on every call. getScriptResult returns null unless the raw value is a JSON object that Jackson
 * can map. getScriptResultStatus and hasResultData are built on it, so a missing or malformed
 * result reads as UNDEFINED with no message.
 */
package com.prirero.android.dto.appscripts;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.Map;

/**
 * Answer of the node app script event-access-validation/event-access-restrictions:
 * {"result": <script result>}. A result that is no ScriptResultInfo object counts as UNDEFINED.
 */
public class AccessCheckInfo {

    /**
     * Typed as Object because the script may return any JSON value: an object, a string, a number,
     * a list or null.
     */
    @JsonProperty("result") protected Object scriptRawResultObj;

    @JsonIgnore
    public ScriptResultInfo getScriptResult() {
        if (!(scriptRawResultObj instanceof Map)) {
            return null;
        }
        // Nothing is cached, so each getter pays for a fresh conversion.
        try {
            return ObjectMapperFactory.getObjectMapper().convertValue(scriptRawResultObj, ScriptResultInfo.class);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @JsonIgnore
    public ScriptResultInfo.ScriptResultStatus getScriptResultStatus() {
        ScriptResultInfo result = getScriptResult();
        return result == null ? ScriptResultInfo.ScriptResultStatus.UNDEFINED : result.getStatus();
    }

    public boolean hasResultData() {
        ScriptResultInfo result = getScriptResult();
        return result != null && result.getMessageInfo() != null;
    }

    public Object getScriptRawResultObj() {
        return scriptRawResultObj;
    }
}
