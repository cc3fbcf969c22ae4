/*
 * Holds one list filter as Jackson maps it, with setters so code can fill it in before it is
 * stored. Equality covers both fields, so two filters are equal when their contents match.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.List;

/**
 * One rendered list filter: its title and the choices the user can pick from.
 */
public class Filter implements Serializable {
    private static final long serialVersionUID = -5012874016574312585L;

    @JsonProperty("title") protected String title;
    @JsonProperty("choices") protected List<String> choicesName;

    public Filter() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getChoicesName() {
        return choicesName;
    }

    public void setChoicesName(List<String> choicesName) {
        this.choicesName = choicesName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof Filter)) {
            return false;
        } else {
            Filter that = (Filter) obj;
            // List equality depends on order, so the same choices in a different order make two
            // filters unequal.
            return Objects.equal(title, that.title) && Objects.equal(choicesName, that.choicesName);
        }
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, which keeps hash-based sets of filters
        // consistent.
        return Objects.hashCode(title, choicesName);
    }
}
