/*
 * Groups rows under headers rendered from the nav document's "group" Mustache template with each
 * row's values; ModelAdapter derives header ids from that text, so adjacent rows rendering the
 * same text share one header.
 */
package com.prirero.android.adapters;

import android.content.Context;

import com.google.common.base.Strings;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.utils.RenderValues;

/** Rows in sections headed by the nav document's "group" render mapping rendered with each row. */
public class GroupedAdapter extends ModelAdapter {
    public static final String GROUP = "group";

    public GroupedAdapter(FilteringFinishedListener listener, Context ctx, NavDocument navDoc) {
        super(listener, ctx, navDoc);
    }

    @Override
    protected String getSectionTitle(int position) {
        String template = mNavDoc.getRenderMapping(GROUP);
        // Without a template every row gets "", giving one untitled section.
        if (Strings.isNullOrEmpty(template)) return "";
        return Strings.nullToEmpty(MustacheHelper.execute(template, new RenderValues(getItem(position).second)));
    }
}
