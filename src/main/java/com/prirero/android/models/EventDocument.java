package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

/**
 * The event's own document (its _id is the eid); only the description is read.
 */
public class EventDocument extends PrireRoDocument {
    private static final long serialVersionUID = -3522364386787394377L;

    /**
     * Null when the event document has no "description" key.
     */
    @JsonProperty("description") protected PrireRoEvent.EventDescriptionMap description;

    public EventDocument() {
    }

    public PrireRoEvent.EventDescriptionMap getDescription() {
        return description;
    }
}
