package com.prirero.android.models.enums;

/**
 * The scheme a URI string starts with (value() includes "://").
 */
public enum UriScheme {
    FILE("file://"),
    HTTP("http://"),
    HTTPS("https://"),
    UNKNOWN("");

    private final String value;

    UriScheme(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * UNKNOWN for null or any other scheme; matching ignores case.
     */
    public static UriScheme fromUriString(String uri) {
        if (uri != null) {
            String lowerUri = uri.toLowerCase();
            for (UriScheme scheme : values()) {
                // UNKNOWN is skipped, so it is only ever the fallback.
                if (scheme != UNKNOWN && lowerUri.startsWith(scheme.value)) {
                    return scheme;
                }
            }
        }
        return UNKNOWN;
    }
}
