package com.prirero.android.utils;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Sends local hosts direct and leaves every other host to the selector it replaces.
 */
public class PrireRoProxySelector extends ProxySelector {
    private final ProxySelector mDefault;

    /**
     * Unwrapping keeps at most one level: the new selector always refers to the first non-PrireRo
     * one.
     */
    public PrireRoProxySelector(ProxySelector previousDefault) {
        // Never wrap another of ours, so re-created activities do not nest selectors
        mDefault = previousDefault instanceof PrireRoProxySelector
                ? ((PrireRoProxySelector) previousDefault).mDefault : previousDefault;
    }

    @Override
    public List<Proxy> select(URI uri) {
        String host = uri.getHost();
        // With no previous selector every host goes direct. A null host, as in a URI with no
        // authority, matches none of these and goes to the previous selector. Only "localhost"
        // ignores case.
        if (mDefault == null || "127.0.0.1".equals(host) || "0.0.0.0".equals(host)
                || "localhost".equalsIgnoreCase(host)) {
            return Collections.singletonList(Proxy.NO_PROXY);
        }
        return mDefault.select(uri);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        // Failures are only passed on; with no previous selector they are dropped.
        if (mDefault != null) {
            mDefault.connectFailed(uri, sa, ioe);
        }
    }
}
