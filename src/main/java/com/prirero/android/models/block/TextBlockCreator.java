/*
 * Fills a text block's view from its TextContent: subtitle and body text, a title image and
 * optional left and right images, each image loaded only when its URL is set and differs from the
 * one already loading for that view. themeBlockView applies per-view directives and then schedules
 * setTextViewsLines, which after layout estimates how tall the title, subtitle and body are and
 * cuts lines, body first, until they fit the block, ellipsizing what it cut.
 */
package com.prirero.android.models.block;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;

public class TextBlockCreator extends BlockCreator<TextContent, TextBlockCreator.TextBlockViewHolder> {

    @Override
    protected TextBlockViewHolder createViewHolderInner(RelativeLayout blockView) {
        return new TextBlockViewHolder(blockView);
    }

    @Override
    public TextBlockCreator setupBlockView() {
        super.setupBlockView();

        viewHolder.subtitleView.setText(optionalRender(blockContent.getSubtitleText()));
        viewHolder.bodyView.setText(optionalRender(blockContent.getBodyText()));

        ImageLoader imageLoader = ImageLoader.getInstance();

        String existingTitleImageUrl = imageLoader.getLoadingUriForView(viewHolder.titleImageView);

        String titleImageUrl = optionalRender(blockContent.getTitleImageUri());
        // Unlike the side images, the title image has no visibility toggle; a missing URL just
        // leaves its current content.
        if (!Strings.isNullOrEmpty(titleImageUrl) && !titleImageUrl.equals(existingTitleImageUrl)) {
            imageLoader.displayImage(titleImageUrl, viewHolder.titleImageView);
        }

        String existingLeftImageUrl = imageLoader.getLoadingUriForView(viewHolder.leftImageView);

        String leftImageUrl = optionalRender(blockContent.getLeftImageUri());
        // Side images show only when there is a URL; one already loading is not loaded again.
        viewHolder.leftImageView.setVisibility(Strings.isNullOrEmpty(leftImageUrl) ? View.GONE : View.VISIBLE);
        if (!Strings.isNullOrEmpty(leftImageUrl) && !leftImageUrl.equals(existingLeftImageUrl)) imageLoader.displayImage(leftImageUrl, viewHolder.leftImageView);

        String existingRightImageUrl = imageLoader.getLoadingUriForView(viewHolder.rightImageView);
        String rightImageUrl = optionalRender(blockContent.getRightImageUri());
        viewHolder.rightImageView.setVisibility(Strings.isNullOrEmpty(rightImageUrl) ? View.GONE : View.VISIBLE);
        if (!Strings.isNullOrEmpty(rightImageUrl) && !rightImageUrl.equals(existingRightImageUrl)) imageLoader.displayImage(rightImageUrl, viewHolder.rightImageView);

        return this;
    }

    private void setTextViewsLines() {
        // Posted so the measurement runs later on the UI thread, once the view has been laid out;
        // read at once, height and line counts can still be zero.
        viewHolder.blockContentView.post(new Runnable() {
            @Override
            public void run() {
                float titleTxtSize = viewHolder.titleView.getTextSize();
                float subtitleTxtSize = viewHolder.subtitleView.getTextSize();
                float bodyTxtSize = viewHolder.bodyView.getTextSize();

                int titleLines = viewHolder.titleView.getLineCount();
                int subtitleLines = viewHolder.subtitleView.getLineCount();
                int bubbleLines = viewHolder.bodyView.getLineCount();
                // Estimates text height as lines times text size in pixels, for example title 2×48
                // + subtitle 1×36 + body 5×36 = 312.
                float stringCharLinesSize = titleLines * titleTxtSize + subtitleLines * subtitleTxtSize + bubbleLines * bodyTxtSize;

                float blockSizeL = viewHolder.blockContentView.getHeight();
                // Scales the padding reserve: 1 for single-height blocks, 1.4 for taller ones.
                float q = 1.4f;
                if (isSingleHeightBlock()) {
                    q = 1;
                }

                // Start padding exists from API 17; older devices use DeviceHelper.fromDensity(4)
                // instead, and the int cast drops any fraction. The reserve is that padding times
                // 8q, for example 12 px × 11.2 = 134.4, leaving 400 − 134.4 = 265.6 of a 400 px
                // block.
                float paddingReserve = (int) (DeviceHelper.isJellyBeanMR1() ? viewHolder.titleView.getPaddingStart() : DeviceHelper.fromDensity(4));
                paddingReserve *= 8 * q;
                blockSizeL -= paddingReserve;

                int estimatedTitleRows = titleLines;
                int estimatedSubtitleRows = subtitleLines;
                int estimatedBubbleRows = bubbleLines;

                // Removes one line at a time, from the body until it has one line left, then the
                // subtitle, then the title; when all are at one line it stops even if the text
                // still overflows. With 312 against 265.6 the body goes from 5 to 3 lines (276,
                // then 240).
                while (stringCharLinesSize > blockSizeL) {
                    if (estimatedBubbleRows > 1) {
                        --estimatedBubbleRows;
                        stringCharLinesSize -= bodyTxtSize;
                    } else if (estimatedSubtitleRows > 1) {
                        --estimatedSubtitleRows;
                        stringCharLinesSize -= subtitleTxtSize;
                    } else if (estimatedTitleRows > 1) {
                        --estimatedTitleRows;
                        stringCharLinesSize -= titleTxtSize;
                    } else {
                        break;
                    }
                }

                // Only views whose count changed get a fixed line count with an end ellipsis; the
                // others keep their own layout.
                if (titleLines != estimatedTitleRows) {
                    viewHolder.titleView.setLines(estimatedTitleRows);
                    viewHolder.titleView.setEllipsize(TextUtils.TruncateAt.END);
                }
                if (subtitleLines != estimatedSubtitleRows) {
                    viewHolder.subtitleView.setLines(estimatedSubtitleRows);
                    viewHolder.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                }
                if (bubbleLines != estimatedBubbleRows) {
                    viewHolder.bodyView.setLines(estimatedBubbleRows);
                    viewHolder.bodyView.setEllipsize(TextUtils.TruncateAt.END);
                }

            }
        });
    }

    @Override
    public TextBlockCreator themeBlockView() {
        super.themeBlockView();
        final JsonNode blockDirectives = getBlockDirectives();

        Themer.themeTextView("subtitle", viewHolder.subtitleView, blockDirectives, getRv());
        Themer.themeTextView("body", viewHolder.bodyView, blockDirectives, getRv());
        Themer.themeImageView("title_image", viewHolder.titleImageView, blockDirectives, getRv());
        Themer.themeImageView("left_image_view", viewHolder.leftImageView, blockDirectives, getRv());
        Themer.themeImageView("right_image_view", viewHolder.rightImageView, blockDirectives, getRv());
        Themer.themeBackgroundView("side_tag_view", viewHolder.colouredSideTagView, blockDirectives, getRv());

        // Comes after the theming calls, so the posted measurement sees the views as themed; each
        // themeBlockView call posts a new pass.
        setTextViewsLines();

        return this;
    }

    protected static class TextBlockViewHolder extends BlockViewHolder {
        final TextView subtitleView;
        final TextView bodyView;
        final ImageView titleImageView;
        final RoundedImageView leftImageView;
        final RoundedImageView rightImageView;
        final View colouredSideTagView;

        /**
         * findViewById returns null for an id missing from the layout, leaving that field null;
         * the casts assume each view's type.
         */
        public TextBlockViewHolder(RelativeLayout blockView) {
            super(blockView);
            subtitleView = (TextView) blockView.findViewById(R.id.block_subtitle);
            bodyView = (TextView) blockView.findViewById(R.id.block_body);
            titleImageView = (ImageView) blockView.findViewById(R.id.block_title_image);
            leftImageView = (RoundedImageView) blockView.findViewById(R.id.block_left_image);
            rightImageView = (RoundedImageView) blockView.findViewById(R.id.block_right_image);
            colouredSideTagView = blockView.findViewById(R.id.coloured_side_tag);
        }
    }
}
