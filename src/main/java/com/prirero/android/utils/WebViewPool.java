package com.prirero.android.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.prirero.android.ui.elements.PrireRoWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps loaded web views by URL so a screen shown again need not load its page again. getWebView is
 * called on the UI thread.
 */
public class WebViewPool {
    private static final WebViewPool sInstance = new WebViewPool();

    private final Map<String, PrireRoWebView> mPool = new HashMap<>();

    public static WebViewPool getInstance() {
        return sInstance;
    }

    /**
     * Returns the web view of the url, loaded with the headers (nullable) and put into the view
     * with id containerId of the activity. With shouldCache the view is kept and reused.
     */
    public PrireRoWebView getWebView(Activity activity, String url, Map<String, String> headers,
                                     boolean shouldCache, int containerId) {
        // Only cached views are reused; without shouldCache a new view is made every time and
        // never kept.
        PrireRoWebView webView = shouldCache ? mPool.get(url) : null;
        if (webView == null) {
            webView = new PrireRoWebView(activity);
            webView.loadUrlWithAuthCheck(url, headers);
            if (shouldCache) {
                // Keyed by url alone: a later call with the same url but other headers gets the
                // view loaded with the first headers.
                mPool.put(url, webView);
            }
        }
        // A view can have only one parent, so a cached view still attached to an earlier screen is
        // detached before being added here.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        ((ViewGroup) activity.findViewById(containerId)).addView(webView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }

    /**
     * Destroys every kept web view; they hold pages of the previous event. May be called on any
     * thread: the work is done on the UI thread.
     */
    public void flush() {
        // Posted to the main looper so the views are destroyed on the UI thread, the same thread
        // getWebView uses the pool on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (PrireRoWebView webView : mPool.values()) {
                    // Detached first so no screen keeps a destroyed view.
                    if (webView.getParent() != null) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                    webView.destroy();
                }
                // Emptied after destroying, so the next getWebView creates and loads new views.
                mPool.clear();
            }
        });
    }
}
