/*
 * Image blocks are built by the image block creator, which loads their data source as lazy block
 * info with image content.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.core.type.TypeReference;

public class ImageBlockInfo extends BlockInfo<ImageContent> {
    private static final long serialVersionUID = 9658264660014L;

    @Override
    protected BlockCreator<ImageContent, ?> getBlockCreatorInner() {
        return new ImageBlockCreator();
    }

    @Override
    public TypeReference<? extends LazyBlockInfo<ImageContent>> getFlexibleBlockInfoType() {
        // The empty anonymous body captures LazyBlockInfo<ImageContent> at runtime for the typed
        // conversion of the loaded source.
        return new TypeReference<LazyBlockInfo<ImageContent>>() { };
    }
}
