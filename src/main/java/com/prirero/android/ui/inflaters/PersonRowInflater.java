package com.prirero.android.ui.inflaters;

/** Person row: name, details and photo of the base row; the photo is rounded by the theme when the layout uses a RoundedImageView. */
public class PersonRowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, BaseRowInflater.BaseRowInfo> {
}
