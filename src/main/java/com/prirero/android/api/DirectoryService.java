package com.prirero.android.api;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.utils.UrlUtils;

/**
 * Base URL of the directory service: the built-in one, or the override set from diagnostics.
 */
public final class DirectoryService {
    /**
     * volatile, so an override set from diagnostics is seen at once by request threads; "" means
     * no override.
     */
    private static volatile String sCustomDsUrl = "";

    private DirectoryService() { }

    /**
     * "" drops the override.
     */
    public static void setCustomDsUrl(String url) {
        sCustomDsUrl = url == null ? "" : url;
    }

    /**
     * Base URL without a trailing slash.
     */
    public static String getDsUrl() {
        String url = sCustomDsUrl.isEmpty()
                ? PrireRoApplication.getInstance().getString(R.string.directory_service_url) : sCustomDsUrl;
        // Without the trailing slash, paths such as "/invitations" can be appended as they are.
        return UrlUtils.removeTrailingSlash(url);
    }
}
