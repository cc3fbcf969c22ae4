/*
 * Holds the lookup keys for translated UI text, with one nested interface per feature area. Each
 * key is a dotted string whose first segment names a section. That section does not always match
 * the interface name: Activation keys start with "instantiation." and LoginConf keys start with
 * "activation.". Interface fields are implicitly public static final, so every key is a
 * compile-time constant that can be used without an instance.
 */
package com.prirero.android.prirero.android.metadata;

public interface TranslationKeys {

    /**
     * General and Activation both declare ServerNotReachable, each with a different key, so
     * callers must qualify the field with its interface to pick the right text.
     */
    interface General {
        String LaunchFailed = "general.startup_failed";
        String ServerNotReachable = "general.network_expired";
        String DeletionFailed = "general.deletion_failed";
        String OperationFailed = "general.operation_failed";
    }

    /**
     * Activation keys cover the activation code flow: already activated or invalid codes, retry
     * and no-retry failures, an incompatible manifest, connectivity, the QR scan title and text,
     * its buttons, and lookup by email.
     */
    interface Activation {
        String AlreadyActivated = "instantiation.already_activated";
        String ActivationFailed = "instantiation.activation_assistance";
        String ActivationFailedNoRetry = "instantiation.activation_assistance_noretry";
        String ReOpenActivatedEvent = "instantiation.reopen_activated_event";
        String InvalidCode = "instantiation.invalid_activation_code";
        String UpdateYourApp = "instantiation.manifest_incompatibility";
        String ServerNotReachable = "instantiation.activation_connectivity_problem";
        String QrCodeActivationTitle = "instantiation.scan.title";
        String QrCodeActivationText = "instantiation.scan.text";
        String ButtonOk = "instantiation.button.ok";
        String ButtonCancel = "instantiation.button.cancel";
        String NoEventsForMailFound = "instantiation.email_not_found";
    }

    interface Camera {
        String TakePhotoFailed = "camera_nav.take_photo_failed";
    }

    interface Vote {
        String FetchVoteFailed = "votecomment_nav.fetch_vote_failed";
    }


    /**
     * The three Conversation keys match the three Conversation error codes in UiErrorsCodes:
     * starting a conversation, sending a message and loading messages.
     */
    interface Conversation {
        String StartConversationFailed = "conversation_nav.start_conversation_failed";
        String SendMessageFailed = "conversation_nav.send_message_failed";
        String LoadMessagesFailed = "conversation_nav.load_messages_failed";
    }

    interface NewMeeting {
        String CreationFailed = "newmeeting_nav.create.error";
    }


    interface LoginConf {
        String LoginConfFailed = "activation.login_conf_failed";
    }

    /**
     * Account keys come as a refresh dialog title, text and button, followed by failure keys for
     * email tokens and invitations and for TPL invitations.
     */
    interface Account {
        // Account specific key

        String DialogRefreshTitle = "account.refresh.title";
        String DialogRefreshText = "account.refresh.text";
        String DialogRefreshButton = "account.refresh.button";

        String EmailTokenFailed = "account.email.token_failed";
        String EmailInvitationsFailed = "account.email.invitations_failed";

        String TPLInvitationsFailed = "account.tpl.invitations_failed";
        String TPLInvitationsLoginFailedError = "account.tpl.login_failed";
        String TPLInvitationsUnauthorizedError = "account.tpl.unauthorized";
    }

    /**
     * Empty-state keys come in title, subtitle and button triples: one triple for the installed
     * tab and three for the invitations tab, covering no internet, no accounts and no events.
     */
    interface EventList {
        String EventListTitle = "eventslist.title";

        // Installed tab
        String InstalledNoEventTitle = "eventslist.installed.noevents.title";
        String InstalledNoEventSubtitle = "eventslist.installed.noevents.subtitle";
        String InstalledNoEventButton = "eventslist.installed.noevents.button";

        // Invitation tab
        String InvitationNoInternetTitle = "eventslist.invitations.nointernet.title";
        String InvitationNoInternetSubtitle = "eventslist.invitations.nointernet.subtitle";
        String InvitationNoInternetButton = "eventslist.invitations.nointernet.button";

        String InvitationNoAccountTitle = "eventslist.invitations.noaccounts.title";
        String InvitationNoAccountSubtitle = "eventslist.invitations.noaccounts.subtitle";
        String InvitationNoAccountButton = "eventslist.invitations.noaccounts.button";

        String InvitationNoEventTitle = "eventslist.invitations.noevents.title";
        String InvitationNoEventSubtitle = "eventslist.invitations.noevents.subtitle";
        String InvitationNoEventButton = "eventslist.invitations.noevents.button";
    }
}
