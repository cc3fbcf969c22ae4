/*
 * Text block content bound from JSON: a subtitle and body alongside the inherited title, plus
 * image URIs for the title, left and right positions. Every key that is absent from the JSON stays
 * null, and each getter returns the raw field.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TextContent extends BlockContent {
    private static final long serialVersionUID = 8812930627471604394L;

    @JsonProperty("subtitle") protected String subtitleText;
    @JsonProperty("body") protected String bodyText;
    @JsonProperty("title_image") protected String titleImageUri;
    @JsonProperty("left_image") protected String leftImageUri;
    @JsonProperty("right_image") protected String rightImageUri;

    public String getSubtitleText() {
        return subtitleText;
    }

    public String getBodyText() {
        return bodyText;
    }

    public String getTitleImageUri() {
        return titleImageUri;
    }

    public String getLeftImageUri() {
        return leftImageUri;
    }

    public String getRightImageUri() {
        return rightImageUri;
    }
}
