/*
 * Holds the string keys under which values are stored and read back, grouped into nested classes
 * by area: broadcasts, fragment arguments and app-level state. Every key is a compile-time
 * constant, so a writer and a reader stay in step only by both referring to the same field rather
 * than to a literal.
 */
package com.prirero.android.prirero.android.metadata;

public final class BundleKeys {
    /**
     * The private constructor stops this outer holder from being instantiated; only its static
     * fields and nested classes are reached.
     */
    private BundleKeys() {}

    public static final class Broadcast {
        /**
         * There are two keys here: one for the changed document itself and one for its id.
         */
        public static final class ChangesFeed {
            public static final String CHANGED_DOC = "changed_doc";
            public static final String DOC_ID = "changed_doc_id";
        }

        public static final class Beacons {
        }
    }

    /**
     * These are keys for fragment arguments. NAV_DOC and PREVIOUS_NAV_FRAGMENT_ID apply across
     * screens, while the nested classes hold the keys for one screen each.
     */
    public static final class Fragment {
        public static final String NAV_DOC = "nav_doc";
        public static final String PREVIOUS_NAV_FRAGMENT_ID = "previous_nav_fragment_id";

        public static final class Filtering {
            public static final String FILTERS_DOC = "doc_of_filters_with_choices";
            public static final String NAV_FRAGMENT_ID = "nav_fragment_under_filtering_id";
        }

        public static final class SessionsList {
            public static final String SEARCH_TEMPLATE = "search_template";
            public static final String SESSIONS_DATA = "sessions_data";
            public static final String CLEAR_FILTERS_BROADCAST = "doc_of_filters_with_choices";
        }

        public static final class Media {
            public static final String ON_PLAYER_CLOSED_EVENTS = "on_player_closed_events";
            /**
             * The stored key string is "video_url", so code reading this value must go through
             * MEDIA_URL, not a literal that matches the field name.
             */
            public static final String MEDIA_URL = "video_url";
            public static final String CACHE = "cache";
        }

        public static final class Loading {
            public static final String INDETERMINATE = "indeterminate";
            public static final String LOADING_TITLE = "loading_title";
        }

        /**
         * These keys serve the meeting scheduling screen: availability, the day, its slots and
         * timeframes, mappings for rendering and for pagination, a density height, and the current
         * meeting's timestamp and duration.
         */
        public static final class ScheduleMeeting {
            public static final String AVAILABILITY = "availability";
            public static final String DAY = "day";
            public static final String SLOTS = "slots";
            public static final String TIMEFRAMES = "timeframes";
            public static final String RENDER_MAPPING = "render_mapping";
            public static final String PAGINATION_MAPPING = "pagination_mapping";
            public static final String DENSITY_HEIGHT = "density_height";
            public static final String CURRENT_MEETING_TIMESTAMP = "current_meeting_timestamp";
            public static final String CURRENT_MEETING_DURATION = "current_meeting_duration";
        }

        public static final class SimpleDialog {
            public static final String TITLE = "title";
            public static final String MESSAGE = "message";
        }
    }

    public static final class App {
        /**
         * This is an app-level key for the last navigation fragment's URI, kept outside Fragment
         * since it is not tied to one screen.
         */
        public static final String LAST_NAV_FRAGMENT_URI = "last_nav_fragment_uri";
    }
}
