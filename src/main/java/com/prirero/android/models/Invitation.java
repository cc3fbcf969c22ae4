package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * An invitation to an event: the activation code to install it and the event's description
 * (title, img, start_time, end_time) to list it.
 */
public class Invitation implements Serializable {
    private static final long serialVersionUID = 5169440741398416370L;

    /**
     * Public fields bound directly. Either one is null when its key is absent.
     */
    @JsonProperty("actcode") public String actcode;
    @JsonProperty("description") public PrireRoEvent.EventDescriptionMap description;
}
