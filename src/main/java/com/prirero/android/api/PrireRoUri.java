/*
 * Splits a function URL into an authority and a JSON parameter map, which getFunction hands to
 * PrireRoFunction.forName.
 */
package com.prirero.android.api;

import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * A function URL such as prirero://nav?{"id":"nav_home"}: the authority names the function, the
 * part after '?' is a JSON object of parameters, possibly URL-encoded.
 */
public class PrireRoUri {
    private final String mAuthority;
    private final Map<String, Object> mParameters;

    private PrireRoUri(String authority, Map<String, Object> parameters) {
        mAuthority = authority;
        mParameters = parameters;
    }

    @SuppressWarnings("unchecked")
    public static PrireRoUri parse(String url) throws IOException {
        // Whatever comes before "://" is skipped, whatever the scheme; a URL with no "://" is
        // rejected.
        int start = url.indexOf("://");
        if (start < 0) {
            throw new IOException("Not a function URL: " + url);
        }
        String rest = url.substring(start + 3);
        int query = rest.indexOf('?');
        // With no '?', the whole remainder is the authority and the parameters are null.
        if (query < 0) {
            return new PrireRoUri(rest, null);
        }
        String params = rest.substring(query + 1).trim();
        // Parameters that don't start with '{' are treated as URL-encoded and decoded first; for
        // example, "%7B%22id%22%3A1%7D" becomes {"id":1}.
        if (!params.startsWith("{")) {
            params = URLDecoder.decode(params, "UTF-8");
        }
        // An empty query gives null parameters. Invalid JSON makes Jackson throw, and that error
        // leaves as an IOException.
        return new PrireRoUri(rest.substring(0, query),
                params.isEmpty() ? null : ObjectMapperFactory.getObjectMapper().readValue(params, Map.class));
    }

    public String getAuthority() {
        return mAuthority;
    }

    public PrireRoFunction getFunction() {
        return PrireRoFunction.forName(mAuthority, mParameters);
    }
}
