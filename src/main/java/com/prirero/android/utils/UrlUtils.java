/*
 * Static helpers for URL strings: they append query parameters, turn a loosely typed map from
 * script code into string pairs, read a URL's query back into an ordered map, and trim one slash
 * at either end. They share no state beyond the log tag.
 */
package com.prirero.android.utils;

import com.google.common.collect.ImmutableMap;
import com.palominolabs.http.url.UrlBuilder;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UrlUtils {

    protected static final String TAG = UrlUtils.class.getSimpleName();

    /**
     * A null or empty map returns the input unparsed; otherwise the URL must parse, and pairs are
     * added in the map's iteration order.
     */
    public static String buildQueryParams(String url, Map<String, String> queryParams) throws MalformedURLException, CharacterCodingException {
        if (queryParams != null && !queryParams.isEmpty()) {
            UrlBuilder urlBuilder = UrlBuilder.fromUrl(new URL(url));
            for(Map.Entry<String, String> e : queryParams.entrySet()) {
                urlBuilder.queryParam(e.getKey(), e.getValue());
            }
            url = urlBuilder.toUrlString();
        }

        return url;
    }

    public static Map<String, String> fromJsToStringQueryParams(Map<?, ?> jsQueryParams) {
        // A null input yields an immutable empty map, otherwise a mutable one sized to the input.
        Map<String, String> queryParams = jsQueryParams == null ? ImmutableMap.<String, String>of() : new HashMap<String, String>(jsQueryParams.size());

        if (jsQueryParams != null) {
            for(Map.Entry<?, ?> e : jsQueryParams.entrySet()) {
                queryParams.put(jsDataToStringSafe(e.getKey()), jsDataToStringSafe(e.getValue()));
            }
        }

        return queryParams;
    }

    public static String jsDataToStringSafe(Object rawValue) {
        String value = null;
        // String.valueOf turns null into the text "null"; other types log a warning and yield
        // null, which the caller stores as is.
        if (rawValue instanceof CharSequence || rawValue instanceof Number || rawValue instanceof Boolean || rawValue == null) {
            value = String.valueOf(rawValue);
        } else {
            PrireRoLog.w(TAG, "Only strings, number, boolean and null are supported. But got: " + rawValue);
        }

        return value;
    }

    public static Map<String, Object> getQueryParams(URL url) throws URISyntaxException {
        // Decoded as UTF-8 into an insertion-ordered map, so a repeated name keeps its first
        // position but its last value: "a=1&b=2&a=3" gives {a=3, b=2}.
        List<NameValuePair> params = URLEncodedUtils.parse(url.toURI(), "UTF-8");
        Map<String, Object> queryParams = new LinkedHashMap<>(params.size());

        for (NameValuePair pair : params) {
            queryParams.put(pair.getName(), pair.getValue());
        }

        return queryParams;
    }

    /**
     * Only one slash goes, so "x//" becomes "x/"; null becomes "".
     */
    public static String removeTrailingSlash(String url) {
        if (url == null) {
            url = "";
        } else if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        return url;
    }

    public static String removeLeadingSlash(String urlEndPart) {
        if (urlEndPart == null) {
            urlEndPart = "";
        } else if (urlEndPart.startsWith("/")) {
            // As above, one leading slash at most is removed.
            urlEndPart = urlEndPart.substring(1, urlEndPart.length());
        }

        return urlEndPart;
    }
}
