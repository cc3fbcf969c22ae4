package com.prirero.android.ui.inflaters;

/** Section heading row: title and subtitle of the base row. */
public class HeadingRowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, BaseRowInflater.BaseRowInfo> {
}
