/*
 * page and voting map straight to fields. mode goes through setModeString, which matches the text
 * case-insensitively against the enum names and falls back to UNKNOWN, so an odd or missing mode
 * never fails the parse.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * One poll of the live slides URL: {"page": 3, "mode": "slides"|"voting",
 * "voting": {"question_id": "..."}}.
 */
public class LiveSlidesInfo {

    @JsonProperty("page") protected Integer pageToDisplay;
    /**
     * Not annotated, because the setter below fills it. The initializer keeps UNKNOWN when the key
     * is missing.
     */
    protected Mode mode = Mode.UNKNOWN;
    @JsonProperty("voting") protected VotingInfo votingInfo;

    public Integer getPageToDisplay() {
        return pageToDisplay;
    }

    public Mode getMode() {
        return mode;
    }

    @JsonProperty("mode")
    void setModeString(String modeString) {
        mode = Mode.fromString(modeString);
    }

    public VotingInfo getVotingInfo() {
        return votingInfo;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("page", pageToDisplay)
                .add("mode", mode)
                .add("voting", votingInfo)
                .toString();
    }

    public enum Mode {
        /**
         * Matching ignores case, so "voting" selects Voting despite its mixed-case name, and
         * "slides" selects SLIDES.
         */
        SLIDES, Voting, UNKNOWN;

        static Mode fromString(String modeString) {
            for (Mode mode : values()) {
                if (mode.name().equalsIgnoreCase(modeString)) {
                    return mode;
                }
            }
            // Also reached for null, since equalsIgnoreCase(null) is false.
            return UNKNOWN;
        }
    }

    public static class VotingInfo {
        @JsonProperty("question_id") protected String voteQuestionId;

        public String getVoteQuestionId() {
            return voteQuestionId;
        }

        @Override
        public String toString() {
            // Prints voteQuestionId as "null" when the key was missing.
            return "{question_id: " + voteQuestionId + "}";
        }
    }
}
