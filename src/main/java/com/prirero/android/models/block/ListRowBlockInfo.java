/*
 * List row blocks render like text blocks: the text block creator builds them, and their data
 * source yields lazy block info with text content.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.core.type.TypeReference;

public class ListRowBlockInfo extends BlockInfo<TextContent> {
    private static final long serialVersionUID = 861769876478L;

    @Override
    protected BlockCreator<TextContent, ?> getBlockCreatorInner() {
        return new TextBlockCreator();
    }

    @Override
    public TypeReference<? extends LazyBlockInfo<TextContent>> getFlexibleBlockInfoType() {
        // This is a fresh anonymous TypeReference per call, so the generic argument survives
        // erasure for Jackson.
        return new TypeReference<LazyBlockInfo<TextContent>>() { };
    }
}
