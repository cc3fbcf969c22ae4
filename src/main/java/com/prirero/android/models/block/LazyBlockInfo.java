package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * What a block's data source yields: {"content": {...}, "data": {...}}, the content's templates
 * being rendered with the data.
 */
public class LazyBlockInfo<C extends BlockContent> {

    @JsonProperty("content") protected C content;
    /**
     * Values for the content's templates; BlockCreator wraps them in RenderValues once loaded.
     */
    @JsonProperty("data") protected Map<String, Object> data;

    public C getContent() {
        return content;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
