package com.prirero.android.models.block;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.utils.RenderValues;

/**
 * Builds the view of one block: inflates its layout, loads its content from the block's data
 * source, then fills and themes the views (subclasses add their own views to both steps).
 */
public abstract class BlockCreator<C extends BlockContent, VH extends BlockViewHolder> {

    /**
     * Set by initInfo, which must run before createBlockView.
     */
    protected BlockInfo<C> blockInfo;
    protected VH viewHolder;
    /**
     * Only set once the source has loaded, so setupBlockView must not run before then.
     */
    protected C blockContent;
    /**
     * Replaced by one holding the source's data when it loads.
     */
    private RenderValues rv = new RenderValues();

    protected abstract VH createViewHolderInner(RelativeLayout blockView);

    public BlockCreator<C, VH> initInfo(BlockInfo<C> info) {
        blockInfo = info;
        return this;
    }

    /**
     * Inflates the block (not attached to the parent); its content is shown once the data source
     * has delivered it, on the UI thread.
     */
    public RelativeLayout createBlockView(ViewGroup parent) {
        // Not attached: the caller adds the view; the parent only supplies layout params.
        RelativeLayout blockView = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(blockInfo.getBlockType().getLayout(), parent, false);
        viewHolder = createViewHolderInner(blockView);
        // The view is returned before its content arrives; filling and theming happen in this
        // callback.
        blockInfo.getSourceLoader().loadTypedSource(blockInfo.getFlexibleBlockInfoType(),
                new TypedSourceConsumer<LazyBlockInfo<C>>() {
                    @Override
                    public void onTypedSourceLoaded(LazyBlockInfo<C> lazyBlockInfo) {
                        blockContent = lazyBlockInfo.getContent();
                        // Must be replaced before setupBlockView, which renders the templates with
                        // it.
                        rv = new RenderValues(lazyBlockInfo.getData());
                        // Filling comes before theming, so themed views already hold their text.
                        setupBlockView().themeBlockView();
                    }
                });
        return blockView;
    }

    public BlockCreator<C, VH> setupBlockView() {
        viewHolder.titleView.setText(optionalRender(blockContent.getTitleText()));
        return this;
    }

    public BlockCreator<C, VH> themeBlockView() {
        JsonNode blockDirectives = getBlockDirectives();
        Themer.themeBackgroundView("view", viewHolder.blockView, blockDirectives, getRv());
        Themer.themeTextView("title", viewHolder.titleView, blockDirectives, getRv());
        return this;
    }

    /**
     * The template rendered with the block's data, or null for no template.
     */
    String optionalRender(String template) {
        return template == null ? null : MustacheHelper.execute(template, getRv());
    }

    /**
     * Theme key is the block type string, e.g. "block_text".
     */
    JsonNode getBlockDirectives() {
        return ThemeHelper.getInstance().getEventTheme().getNav(blockInfo.getBlockType().getTypeString());
    }

    RenderValues getRv() {
        return rv;
    }

    /**
     * No UI info or no height counts as single height, as does a multiplier of 1.
     */
    boolean isSingleHeightBlock() {
        BlockInfo.UiInfo uiInfo = blockInfo.getUiInfo();
        return uiInfo == null || uiInfo.getHeight() == null || uiInfo.getHeight().getHeightMultiplier() == 1;
    }
}
