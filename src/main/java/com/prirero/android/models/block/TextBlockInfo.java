/*
 * Text blocks pair the text block creator with a data source read as lazy block info holding text
 * content.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.core.type.TypeReference;

public class TextBlockInfo extends BlockInfo<TextContent> {
    private static final long serialVersionUID = 2127806630557L;

    @Override
    protected BlockCreator<TextContent, ?> getBlockCreatorInner() {
        return new TextBlockCreator();
    }

    @Override
    public TypeReference<? extends LazyBlockInfo<TextContent>> getFlexibleBlockInfoType() {
        // Subclassing TypeReference keeps TextContent visible to Jackson at runtime.
        return new TypeReference<LazyBlockInfo<TextContent>>() { };
    }
}
