/*
 * Stores one user note as a JSON document. The parent document id, the text and two timestamps are
 * set through setters, and a fixed type marker tags the note. Only the content can be read back.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

/**
 * A note the user writes about a document (parent_doc_id); timestamps in epoch seconds.
 */
public class NoteDocument extends PrireRoDocument {
    private static final long serialVersionUID = 6402187785436712290L;

    @JsonProperty("fp_type") protected String fpType = "note";
    @JsonProperty("parent_doc_id") protected String parentDocId;
    @JsonProperty("content") protected String content;
    /**
     * Longs, unlike the int timestamps of the meeting documents; they are written as set, with no
     * conversion.
     */
    @JsonProperty("timestamp_persistent") protected long timestampPersistent;
    @JsonProperty("timestamp_edited") protected long timestampEdited;

    public NoteDocument() {
    }

    public void setParentDocId(String parentDocId) {
        this.parentDocId = parentDocId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTimestampPersistent(long timestampPersistent) {
        this.timestampPersistent = timestampPersistent;
    }

    public void setTimestampEdited(long timestampEdited) {
        this.timestampEdited = timestampEdited;
    }
}
