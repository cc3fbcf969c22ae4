/*
 * Holds app-wide string constants: the platform name "android" and the tag strings for fragments
 * and dialogs.
 */
package com.prirero.android.prirero.android.metadata;

public final class Constants {
    private Constants() {}

    public static final String PLATFORM_ANDROID = "android";

    /**
     * Tag is an inner, non-static class, yet its fields are compile-time constants, so a reference
     * such as Constants.Tag.HOME_FRAGMENT_TAG works without any instance.
     */
    public final class Tag {
        private Tag() {}

        public static final String LOGIN_FRAGMENT_TAG = "login";
        public static final String LOADING_FRAGMENT_TAG = "loading_fragment";
        public static final String SYNC_FRAGMENT_TAG = "sync";
        public static final String EVENT_LOCK_TAG = "event_lock_fragment";

        public static final String HOME_FRAGMENT_TAG = "home";
        public static final String SPOTMAN_FRAGMENT_TAG = "spotman";
        public static final String EVENTS_FRAGMENT_TAG = "events";

        public static final String DELETE_NOTE_DIALOG_TAG = "delete_note";
        public static final String NO_INTERNET_DIALOG_TAG = "no_internet_dialog";
    }
}
