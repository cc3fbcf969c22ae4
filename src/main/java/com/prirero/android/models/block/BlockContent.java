package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * What a block shows, as Mustache templates; every block has a title.
 */
public abstract class BlockContent implements Serializable {
    private static final long serialVersionUID = -2830573925117604917L;

    /**
     * Mustache template, rendered with the block's data; null leaves the title empty.
     */
    @JsonProperty("title") protected String titleText;

    public String getTitleText() {
        return titleText;
    }
}
