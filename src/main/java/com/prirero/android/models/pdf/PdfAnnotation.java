package com.prirero.android.models.pdf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.List;

/**
 * One annotation on a page: its kind ("text", "highlight", "ink"...), the text if any, and its
 * points as x, y pairs in page coordinates.
 */
public class PdfAnnotation implements Serializable {
    private static final long serialVersionUID = 1489946374924870717L;

    /**
     * Public fields, read and written directly; page is 0 when absent.
     */
    @JsonProperty("page") public int page;
    @JsonProperty("type") public String type;
    @JsonProperty("text") public String text;
    /**
     * Flat x, y pairs: [10, 20, 30, 40] is the points (10, 20) and (30, 40).
     */
    @JsonProperty("points") public List<Float> points;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("page", page)
                .add("type", type)
                .add("text", text)
                .add("points", points)
                .toString();
    }
}
