package com.prirero.android.models.block;

import com.prirero.android.R;

/**
 * The "block_type" of a block, which is also its key in the theme, with the layout it inflates.
 */
public enum BlockType {
    /**
     * Several types share a layout: BANNER and SLIDER inflate block_image, while LIST and LIST_ROW
     * inflate block_text.
     */
    TEXT("block_text", R.layout.block_text),
    IMAGE("block_image", R.layout.block_image),
    BANNER("block_banner", R.layout.block_image),
    LIST("block_list", R.layout.block_text),
    LIST_ROW("block_list_row", R.layout.block_text),
    SLIDER("block_slider", R.layout.block_image);

    private final String typeString;
    private final int layout;

    BlockType(String typeString, int layout) {
        this.typeString = typeString;
        this.layout = layout;
    }

    public String getTypeString() {
        return typeString;
    }

    public int getLayout() {
        return layout;
    }

    /**
     * Null for an unknown type (BlockInfo's subtype mapping already rejects those).
     */
    public static BlockType fromTypeString(String typeString) {
        // Exact, case-sensitive match against the block_type string.
        for (BlockType type : values()) {
            if (type.typeString.equals(typeString)) {
                return type;
            }
        }
        return null;
    }
}
