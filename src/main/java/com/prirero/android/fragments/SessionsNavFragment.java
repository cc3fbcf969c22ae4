package com.prirero.android.fragments;

/**
 * sessionslist_nav: the agenda, a list of the doc's session rows with the list's search and
 * filters.
 */
public class SessionsNavFragment extends ListNavFragment {
}
