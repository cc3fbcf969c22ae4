package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "activatedperson_extensions" document: per extension key, the data source whose value is
 * published under the activated person's "_ext".
 */
public class ActivatedPersonExtensions {

    /**
     * Keeps the document's key order. It stays empty when "ds_values" is absent.
     */
    @JsonProperty("ds_values") protected Map<String, DataSource> dsValues = new LinkedHashMap<>();

    public Map<String, DataSource> getDsValues() {
        return dsValues;
    }
}
