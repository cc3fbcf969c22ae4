package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One "on &lt;type&gt; run &lt;target&gt;" entry of a nav document's "events" list. The target is
 * a Mustache template of a function URL.
 */
public class NavEvent implements Serializable {
    private static final long serialVersionUID = -6358279262232419585L;

    /**
     * Click when "type" is absent. Otherwise setTypeString fills it.
     */
    protected NavEventType type = NavEventType.Click;
    @JsonProperty("target") protected String target;

    public String getTarget() {
        return target;
    }

    public NavEventType getType() {
        return type;
    }

    @JsonProperty("type")
    void setTypeString(String typeString) {
        type = NavEventType.fromString(typeString);
    }

    public enum NavEventType {
        Click, PhotoTaken, PhotoEdited, Scan;

        /**
         * Matching ignores case; a missing or unknown type is a Click.
         */
        static NavEventType fromString(String typeString) {
            for (NavEventType type : values()) {
                // A null string never matches. Example: "phototaken" gives PhotoTaken, but
                // "photo_taken" matches nothing and gives Click.
                if (type.name().equalsIgnoreCase(typeString)) {
                    return type;
                }
            }
            return Click;
        }
    }
}
