/*
 * Image block content bound from JSON: besides the inherited title, it holds the image URI from
 * "image" and the text from "content_description". Each is null when its key is absent.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ImageContent extends BlockContent {
    private static final long serialVersionUID = -6102526360957913560L;

    @JsonProperty("content_description") protected String contentDescription;
    @JsonProperty("image") protected String imageUri;

    public String getContentDescription() {
        return contentDescription;
    }

    public String getImageUri() {
        return imageUri;
    }
}
