/*
 * Jackson-mapped document holding a user's annotations for one parent document. fp_type defaults
 * to "annotations" and the list starts empty, so hasAnnotations stays false until items are added.
 */
package com.prirero.android.models.pdf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's annotations of one PDF document (parent_doc_id), edited in place by the document
 * view.
 */
public class AnnotationsDocument extends PrireRoDocument {
    private static final long serialVersionUID = -3300526738440398163L;

    @JsonProperty("fp_type") protected String fpType = "annotations";
    @JsonProperty("parent_doc_id") protected String parentDocId;
    @JsonProperty("annotations") protected List<PdfAnnotation> annotations = new ArrayList<>();

    public AnnotationsDocument() {
    }

    public void setParentDocId(String parentDocId) {
        this.parentDocId = parentDocId;
    }

    /**
     * This returns the field itself, not a copy, so changes through it are changes to this
     * document.
     */
    public List<PdfAnnotation> getAnnotations() {
        return annotations;
    }

    public boolean hasAnnotations() {
        return !annotations.isEmpty();
    }
}
