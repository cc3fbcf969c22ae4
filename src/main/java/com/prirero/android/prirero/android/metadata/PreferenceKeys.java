/*
 * Holds the string keys for stored preferences. Keys at the top level stand alone, and each nested
 * group carries its own FILE_NAME value next to its keys.
 */
package com.prirero.android.prirero.android.metadata;

public final class PreferenceKeys {
    private PreferenceKeys() { }

    /**
     * The override is split across two keys: one for the on/off switch and one for the last URL
     * used.
     */
    public static final String DS_OVERRIDE_ENABLED = "ds_override";
    public static final String LAST_DS_OVERRIDE_URL = "ds_override_url";
    public static final String DB_LOGS = "dbLogs";
    public static final String APP_LOGS = "appLogs";
    public static final String CBL_HTTP_SERVER = "cbl_http_server";
    public static final String LOCATION_PERMISSION_REQUESTED = "location_permission_requested";
    public static final String BEACONS_SCANNING = "beacons_scanning";
    public static final String BEACONS_BACKGROUND_SCANNING = "beacons_background_scanning";
    public static final String EDIT_LOCK_CODE = "edit_lock_code";

    /**
     * Boot pairs its FILE_NAME with the keys for the installation id and the database password.
     */
    public static final class Boot {
        private Boot() { }

        public static final String FILE_NAME = "boot";
        public static final String INSTALLATION_ID = "installation_id";
        public static final String DB_PASSWORD = "s";
    }

    public static final class ChangesFeed {
        private ChangesFeed() { }

        /**
         * ChangesFeed holds only a FILE_NAME value and has no per-entry keys.
         */
        public static final String FILE_NAME = "last_seq";
    }
}
