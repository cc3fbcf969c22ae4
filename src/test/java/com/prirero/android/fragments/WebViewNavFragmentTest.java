/*
 * Opens the webview nav, waits until its WebView has loaded a URL, and checks that the URL is the
 * node's base URL followed by /api/v1/nodeidentity.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.prirero.android.AppTestCase;

import org.junit.Test;

public class WebViewNavFragmentTest extends AppTestCase {

    @Test
    public void showsThePageOfItsSource() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        WebViewNavFragment web = (WebViewNavFragment) openNav("nav_webview");
        waitFor("the page", () -> shadowOf(web.mWebView).getLastLoadedUrl() != null);
        assertEquals(mNode.getUrl() + "/api/v1/nodeidentity", shadowOf(web.mWebView).getLastLoadedUrl());
    }
}
