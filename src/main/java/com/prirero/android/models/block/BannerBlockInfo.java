/*
 * Banner blocks reuse the image block creator, and their data source is read as lazy block info
 * holding image content.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.core.type.TypeReference;

public class BannerBlockInfo extends BlockInfo<ImageContent> {
    private static final long serialVersionUID = 17066357550105L;

    @Override
    protected BlockCreator<ImageContent, ?> getBlockCreatorInner() {
        return new ImageBlockCreator();
    }

    @Override
    public TypeReference<? extends LazyBlockInfo<ImageContent>> getFlexibleBlockInfoType() {
        // The anonymous subclass keeps the generic type past erasure, so Jackson can build
        // ImageContent for the type that BlockCreator hands to the source loader.
        return new TypeReference<LazyBlockInfo<ImageContent>>() { };
    }
}
