/*
 * Jackson-bound pair of strings read from the "title" and "body" keys. Either field stays null
 * when its key is absent.
 */
package com.prirero.android.services.gcm.content;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Already translated user-facing message: a title and a body.
 */
public class MessageInfo {

    @JsonProperty("title")
    String title;

    @JsonProperty("body")
    String body;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("title", title)
            .add("body", body)
            .toString();
    }
}
