package com.prirero.android.ui.inflaters;

/** Full-width banner image row; the base row behaviour (image scaling with adjusted bounds for banners) does it all. */
public class BannerRowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, BaseRowInflater.BaseRowInfo> {
}
