package com.prirero.android.ui.inflaters;

/** Generic row (text, double text, image with text, full image) with the base row behaviour. */
public class RowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, BaseRowInflater.BaseRowInfo> {
}
