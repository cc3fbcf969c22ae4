package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.RenderValues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One entry of a list nav's "filters": a "title" template, either fixed "values" or a "choice"
 * template rendered per row (comma-separated when a row has several choices), and "reset" for an
 * entry that only clears the selection.
 */
public class FilterSettings implements Serializable {
    private static final long serialVersionUID = 2473019566925310342L;

    @JsonProperty("reset") protected boolean reset;
    @JsonProperty("title") protected String titleTemplate;
    /**
     * Empty rather than null when "values" is absent.
     */
    @JsonProperty("values") protected List<String> predefinedValues = new ArrayList<>();
    @JsonProperty("choice") protected String choiceTemplate;

    public boolean isReset() {
        return reset;
    }

    public String getTitleTemplate() {
        return titleTemplate;
    }

    public List<String> getPredefinedValues() {
        return predefinedValues;
    }

    public List<String> getRenderedFilterChoiceValuesForRow(Map<String, Object> row) {
        List<String> choices = new ArrayList<>();
        if (choiceTemplate != null) {
            // Example: a rendered "red, blue,, green " gives [red, blue, green]. Blank pieces are
            // dropped and the rest trimmed.
            for (String choice : MustacheHelper.execute(choiceTemplate, new RenderValues(row)).split(",")) {
                if (!choice.trim().isEmpty()) {
                    choices.add(choice.trim());
                }
            }
        }
        // With no "choice" template this is an empty list, never null.
        return choices;
    }
}
