/*
 * Fills an image block's view from its ImageContent: after the base setup it sets the content
 * description and loads the image URL through Universal Image Loader, and its theming applies the
 * "image_view" directives to the rounded image view.
 */
package com.prirero.android.models.block;

import android.widget.RelativeLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;

public class ImageBlockCreator extends BlockCreator<ImageContent, ImageBlockCreator.ImageBlockViewHolder> {

    @Override
    protected ImageBlockViewHolder createViewHolderInner(RelativeLayout blockView) {
        return new ImageBlockViewHolder(blockView);
    }

    @Override
    public ImageBlockCreator setupBlockView() {
        super.setupBlockView();

        viewHolder.imageView.setContentDescription(optionalRender(blockContent.getContentDescription()));

        ImageLoader imageLoader = ImageLoader.getInstance();

        String existingUrl = imageLoader.getLoadingUriForView(viewHolder.imageView);

        String blockUrl = optionalRender(blockContent.getImageUri());
        // A null or empty URL leaves whatever the view already shows, and a URL equal to the one
        // the view is already loading is not requested again, for example when the same block is
        // bound twice.
        if (!Strings.isNullOrEmpty(blockUrl) && !blockUrl.equals(existingUrl)) {
            imageLoader.displayImage(blockUrl, viewHolder.imageView);
        }

        return this;
    }

    @Override
    public ImageBlockCreator themeBlockView() {
        super.themeBlockView();
        final JsonNode blockDirectives = getBlockDirectives();

        Themer.themeImageView("image_view", viewHolder.imageView, blockDirectives, getRv());

        return this;
    }

    protected static class ImageBlockViewHolder extends BlockViewHolder {
        final RoundedImageView imageView;

        public ImageBlockViewHolder(RelativeLayout blockView) {
            super(blockView);
            // The cast assumes the layout's block_image view is a RoundedImageView.
            imageView = (RoundedImageView) blockView.findViewById(R.id.block_image);
        }
    }
}
