package com.prirero.android.models.navdocsections;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.RenderValues;

import java.io.Serializable;

/**
 * "live_slides" section of a document nav: the URL polled for the page to show and the polling
 * interval in milliseconds.
 */
public class LiveSlidesSettings implements Serializable {
    private static final long serialVersionUID = 3290431958260944175L;

    @JsonProperty("url") protected String liveSlidesUrl;
    /**
     * Used when the section omits refresh_interval: 5000 ms, so a poll every 5 seconds.
     */
    @JsonProperty("refresh_interval") protected int refreshInterval = 5000;

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public String getLiveSlidesUrl() {
        // Rendered anew on each call, with the default render values only.
        return MustacheHelper.execute(liveSlidesUrl, new RenderValues());
    }
}
