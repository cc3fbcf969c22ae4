package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Activation answer listing what the user must agree to before activating again with
 * "agreed_blockers": true.
 */
public class BlockersInfo {

    /**
     * Null when the answer has no "blockers" key. Each map is passed on as the node sent it.
     */
    @JsonProperty("blockers") protected List<Map<String, Object>> blockers;

    public List<Map<String, Object>> getBlockers() {
        return blockers;
    }
}
