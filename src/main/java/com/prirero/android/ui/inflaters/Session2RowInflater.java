package com.prirero.android.ui.inflaters;

/** Agenda session row of the second layout family (regular, master, track) with the base row behaviour. */
public class Session2RowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, BaseRowInflater.BaseRowInfo> {
}
