package com.prirero.android.ui.inflaters;

import android.view.View;

import com.prirero.android.adapters.recyclerviews.ConversationAdapter.ConversationRowInfo;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.utils.RenderValues;

/**
 * Conversation or mail message row. It keeps the sender ("fp_owner") and shows the sender photo
 * only when "display_photo" is true (first message of a run by one sender).
 */
public class MessageRowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, ConversationRowInfo> {

    @Override
    public ConversationRowInfo preCalculateRow(RenderValues rv) {
        ConversationRowInfo info = super.preCalculateRow(rv);
        info.fpOwner = CouchTyper.toString(rv.get("fp_owner"));
        // Only an explicit Boolean false hides the photo. A missing key or any other value shows
        // it.
        info.displayPhoto = !Boolean.FALSE.equals(rv.get("display_photo"));
        if (!info.displayPhoto) {
            // Without an image or placeholder, nothing is loaded into a photo that stays hidden.
            info.img = null;
            info.placeHolder = null;
        }
        return info;
    }

    @Override
    public void setupViews(BaseRowViewHolder viewHolder, ConversationRowInfo data, RenderValues mappingValues) {
        super.setupViews(viewHolder, data, mappingValues);
        // INVISIBLE rather than GONE keeps the photo's space, so text lines up with rows that show
        // a photo.
        if (viewHolder.imageView != null && !data.displayPhoto) {
            viewHolder.imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected ConversationRowInfo createInfoObject() {
        return new ConversationRowInfo();
    }
}
