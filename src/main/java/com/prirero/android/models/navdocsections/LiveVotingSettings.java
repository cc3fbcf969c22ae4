package com.prirero.android.models.navdocsections;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.NavDocument;

import java.io.Serializable;

/**
 * "live_voting" section of a document nav: the vote/comment nav opened when the presenter starts
 * a vote, and the vote session it opens first.
 */
public class LiveVotingSettings implements Serializable {
    private static final long serialVersionUID = -1880339427710593155L;

    /**
     * Both stay null when the section leaves them out.
     */
    @JsonProperty("votecomment_nav") protected NavDocument voteCommentNavDoc;
    @JsonProperty("default_session_id") protected String defaultSessionId;

    public NavDocument getVoteCommentNavDoc() {
        return voteCommentNavDoc;
    }

    public String getDefaultSessionId() {
        return defaultSessionId;
    }
}
