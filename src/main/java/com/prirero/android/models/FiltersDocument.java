package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The filters of one list nav ("&lt;navId&gt;-filter" in the event settings DB): the filters on
 * offer and, per filter title, the choices the user selected.
 */
public class FiltersDocument extends PrireRoDocument {
    private static final long serialVersionUID = 8087359950420453744L;

    @JsonProperty("available_filters") protected List<Filter> availableFilters = new ArrayList<>();
    /**
     * Keys are filter titles. The linked map keeps them in insertion order.
     */
    @JsonProperty("selected_filter_choices") protected Map<String, List<String>> selectedFilterChoices = new LinkedHashMap<>();

    public FiltersDocument() {
    }

    public List<Filter> getAvailableFilters() {
        return availableFilters;
    }

    public void setAvailableFilters(List<Filter> availableFilters) {
        this.availableFilters = availableFilters;
    }

    public Map<String, List<String>> getSelectedFilterChoices() {
        return selectedFilterChoices;
    }

    /**
     * Null clears the selection.
     */
    public void setSelectedFilterChoices(Map<String, List<String>> selectedFilterChoices) {
        // After this call the map is non-null, so hashSelectedFilters and clearSelectedFilters
        // have a map to work on.
        this.selectedFilterChoices = selectedFilterChoices != null
                ? selectedFilterChoices : new LinkedHashMap<String, List<String>>();
    }

    /**
     * Whether any filter has a selected choice.
     */
    public boolean hashSelectedFilters() {
        // A title mapped to null or to an empty list counts as nothing selected.
        for (List<String> choices : selectedFilterChoices.values()) {
            if (choices != null && !choices.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public void clearSelectedFilters() {
        // Clears in place, so a map obtained earlier from getSelectedFilterChoices becomes empty
        // too.
        selectedFilterChoices.clear();
    }
}
