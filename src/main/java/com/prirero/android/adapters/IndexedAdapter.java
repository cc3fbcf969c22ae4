package com.prirero.android.adapters;

import android.content.Context;

import com.google.common.base.Strings;
import com.prirero.android.models.NavDocument;

import java.util.Locale;

/** Rows in alphabetical sections headed by the initial of the row title ("#" when it is not a letter). */
public class IndexedAdapter extends ModelAdapter {

    public IndexedAdapter(FilteringFinishedListener listener, Context ctx, NavDocument navDoc) {
        super(listener, ctx, navDoc);
    }

    @Override
    protected String getSectionTitle(int position) {
        String title = Strings.nullToEmpty(getItem(position).first.title).trim();
        // Empty titles and those starting with a digit or symbol share the "#" section. Rows must
        // be sorted by title, or a section's header repeats.
        if (title.isEmpty() || !Character.isLetter(title.charAt(0))) return "#";
        // Upper-cased with the default locale, so "é" heads the "É" section.
        return title.substring(0, 1).toUpperCase(Locale.getDefault());
    }
}
