package com.prirero.android.fragments;

/**
 * mail_nav: the mailbox, a list of the doc's mail message rows (mailmessagerow_nav); a tap runs
 * the doc's nav events with the message, e.g. to open its conversation.
 */
public class MailNavFragment extends ListNavFragment {
}
