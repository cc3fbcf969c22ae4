package com.prirero.android.ui.inflaters;

/** Agenda session row (regular, master, track) with the base row behaviour. */
public class SessionRowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, BaseRowInflater.BaseRowInfo> {
}
