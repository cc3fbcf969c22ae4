/*
 * Describes one content block read from JSON by Jackson: the "block_type" property picks one of
 * six subclasses and, being visible, is also passed to setBlockTypePersistent, while the annotated
 * setters fill the id, the "layout" object (a UiInfo) and the "ds" data source. Subclasses supply
 * a BlockCreator, which getNewBlockCreator binds to this info, and getSourceLoader pairs the data
 * source with the block's id. When the JSON gives no id, getId derives one from type, layout and
 * data source and caches it, and equality and hashing use that id together with type and layout.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceLoader;

import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "block_text", value = TextBlockInfo.class),
        @JsonSubTypes.Type(name = "block_image", value = ImageBlockInfo.class),
        @JsonSubTypes.Type(name = "block_banner", value = BannerBlockInfo.class),
        @JsonSubTypes.Type(name = "block_list", value = ListBlockInfo.class),
        @JsonSubTypes.Type(name = "block_list_row", value = ListRowBlockInfo.class),
        @JsonSubTypes.Type(name = "block_slider", value = SliderBlockInfo.class)
})
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = BlockInfo.BLOCK_TYPE_PROPERTY_NAME, visible = true)
public abstract class BlockInfo<C extends BlockContent> implements Serializable {
    private static final long serialVersionUID = -7494836538367480332L;
    // Shared by the type-info annotation and setBlockTypePersistent, so subclass selection and the
    // stored BlockType read the same JSON key.
    public static final String BLOCK_TYPE_PROPERTY_NAME = "block_type";
    protected static final String TAG = BlockInfo.class.getSimpleName();

    // Null until the JSON supplies it or getId derives and caches one.
    String id;
    UiInfo uiInfo;
    BlockType blockType;
    DataSource dataSource;

    protected abstract BlockCreator<C, ?> getBlockCreatorInner();

    public BlockCreator<C, ?> getNewBlockCreator() {
        // Each call asks the subclass for a creator and hands it this info through initInfo,
        // returning whatever initInfo returns.
        return getBlockCreatorInner().initInfo(this);
    }

    public SourceLoader getSourceLoader() {
        // Goes through getId(), so a block without a JSON id is keyed by its derived id.
        return SourceLoader.forDataSource(getDataSource(), getId());
    }

    public abstract TypeReference<? extends LazyBlockInfo<C>> getFlexibleBlockInfoType();

    public String getId() {
        if (id == null) {
            // Guava hashes the three values like Arrays.hashCode, so with all three null the id is
            // "29791". The value is cached, so a setDataSource or other change after the first
            // call no longer alters it, and blocks with equal type, layout and source get the same
            // id.
            id = String.valueOf(Objects.hashCode(blockType, getUiInfo(), dataSource));
        }
        return id;
    }

    public UiInfo getUiInfo() {
        return uiInfo;
    }

    @JsonIgnore
    public BlockType getBlockType() {
        return blockType;
    }

    @JsonProperty("id")
    void setId(final String id) {
        this.id = id;
    }

    @JsonProperty("layout")
    void setUiInfo(final UiInfo uiInfo) {
        this.uiInfo = uiInfo;
    }

    @JsonProperty("ds")
    public void setDataSource(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @JsonProperty(BLOCK_TYPE_PROPERTY_NAME)
    void setBlockTypePersistent(final String blockTypeString) {
        blockType = BlockType.fromTypeString(blockTypeString);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof BlockInfo) {
            BlockInfo<?> that = (BlockInfo<?>) obj;
            // Both ids go through getId(), so a block without an id is compared by its derived
            // one.
            return Objects.equal(getId(), that.getId()) && Objects.equal(blockType, that.blockType) &&
                    Objects.equal(uiInfo, that.uiInfo);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so equal blocks hash alike; calling it also fixes
        // a derived id.
        return Objects.hashCode(getId(), blockType, uiInfo);
    }

    @Override
    public String toString() {
        // Reads the field, not getId(), so an underived id prints as null and printing does not
        // trigger derivation.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("blockType", blockType)
                .add("uiInfo", uiInfo)
                .toString();
    }


    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
            getterVisibility = JsonAutoDetect.Visibility.NONE,
            isGetterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class UiInfo implements Serializable {
        private static final long serialVersionUID = 8300585176718348173L;

        Height height;
        Width width;
        /**
         * Bound to "group_with_next"; stays false when the key is absent.
         */
        boolean nextBlockBelowRequired;

        public boolean isNextBlockBelowRequired() {
            return nextBlockBelowRequired;
        }

        public Height getHeight() {
            return height;
        }

        public Width getWidth() {
            return width;
        }

        @JsonProperty("group_with_next")
        public void setNextBlockBelowRequired(final boolean nextBlockBelowRequired) {
            this.nextBlockBelowRequired = nextBlockBelowRequired;
        }

        @JsonProperty("height")
        void setHeightPersistent(final String heightString) {
            // A present but unknown value becomes SINGLE; when "height" is absent this setter
            // never runs and height stays null. Width follows the same pattern with FULL.
            height = Height.fromHeightString(heightString);
        }

        @JsonProperty("width")
        void setWidthPersistent(final String widthString) {
            width = Width.fromWidthString(widthString);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj instanceof UiInfo) {
                UiInfo that = (UiInfo) obj;

                return Objects.equal(height, that.height) && Objects.equal(width, that.width) &&
                        Objects.equal(nextBlockBelowRequired, that.nextBlockBelowRequired);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(height, width, nextBlockBelowRequired);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("height", height)
                    .add("width", width)
                    .add("nextBlockBelowRequired", nextBlockBelowRequired)
                    .toString();
        }

        public enum Height {
            SINGLE("single", 1),
            DOUBLE("double", 2),
            TRIPLE("triple", 3),
            /**
             * Same multiplier as SINGLE but a separate constant, so layouts using it are not equal
             * to single-height ones.
             */
            BANNER("banner", 1);

            private final String heightString;
            private final int heightMultiplier;

            Height(final String heightString, final int heightMultiplier) {
                this.heightString = heightString;
                this.heightMultiplier = heightMultiplier;
            }

            /**
             * Case-sensitive match on the string; null or an unmatched value, for example
             * "Double", falls back to SINGLE.
             */
            public static Height fromHeightString(final String heightString) {
                for (Height height : values()) {
                    if (height.heightString.equals(heightString)) {
                        return height;
                    }
                }
                return Height.SINGLE;
            }

            public int getHeightMultiplier() {
                return heightMultiplier;
            }
        }

        public enum Width {
            HALF("half"),
            FULL("full");

            private final String widthString;

            Width(final String widthString) {
                this.widthString = widthString;
            }

            public static Width fromWidthString(final String widthString) {
                for (Width width : values()) {
                    if (width.widthString.equals(widthString)) {
                        return width;
                    }
                }
                return Width.FULL;
            }
        }
    }
}
