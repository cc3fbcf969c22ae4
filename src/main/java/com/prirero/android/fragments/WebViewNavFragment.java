/*
 * Hosts a pooled web view for a nav doc. onCreateView returns only an empty container with a
 * generated id. onActivityCreated renders the source URL and headers, gets the web view from
 * WebViewPool by that id, and routes custom-scheme links to PrireRoFunction. onResume enables
 * JavaScript and hands over the load and appear scripts, running them at once when the page is
 * already loaded. onPause runs the disappear scripts, and a reload reloads the view.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.prirero.android.api.PrireRoUri;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.ui.views.NavFragmentView;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.WebViewPool;

import java.util.HashMap;
import java.util.Map;

/**
 * webview_nav: the page of the doc's data source (webview source and headers, both templates),
 * with the doc's load/appear/disappear JavaScript; prirero:// links run as functions.
 */
public class WebViewNavFragment extends NavFragment<NavFragmentView> {

    protected FrameLayout mContainer;
    protected PrireRoWebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = new FrameLayout(getActivity());
        // The pool locates the container by id, so the container needs a unique generated one.
        mContainer.setId(View.generateViewId());
        return mContainer;
    }

    /**
     * The pool puts the web view into the container found in the activity, so this runs once the
     * view is attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DataSource ds = getNavDoc().getDataSource();
        // One set of render values serves the source template and every header template.
        RenderValues rv = new RenderValues();
        Map<String, String> headers = new HashMap<>();
        if (ds.getWebviewHeaders() != null) {
            for (Map.Entry<String, Object> entry : ds.getWebviewHeaders().entrySet()) {
                // Key and value are both rendered as templates. A non-string value is first turned
                // to text, so 5 becomes "5" and null becomes "null".
                headers.put(MustacheHelper.execute(entry.getKey(), rv), MustacheHelper.execute(String.valueOf(entry.getValue()), rv));
            }
        }
        mWebView = WebViewPool.getInstance().getWebView(getActivity(), MustacheHelper.execute(ds.getWebviewSource(), rv),
                headers, getNavDoc().shouldCache(), mContainer.getId());
        mWebView.setOnUrlRequestedListener(new PrireRoWebView.WebViewPageListener() {
            @Override
            public void onPrireRoUrl(String url) {
                try {
                    // The link is parsed into a function and run with this fragment. A parse or
                    // run error is only logged, and the page stays as it is.
                    PrireRoUri.parse(url).getFunction().execute(WebViewNavFragment.this, getPrireRoActivity());
                } catch (Exception e) {
                    PrireRoLog.e(TAG, "Unable to execute target url: " + url, e);
                }
            }

            @Override
            public boolean checkUrlAllowed(String url) {
                // No URL is blocked from loading in this view.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // JavaScript is enabled on every resume, before the doc's scripts are set.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setOnLoadJs(getNavDoc().getOnLoadJs());
        mWebView.setWillAppearJs(getNavDoc().getWillAppearJs());
        mWebView.setDidAppearJs(getNavDoc().getDidAppearJs());
        // A page already loaded in the pooled view gets no new load event, so the initial scripts
        // are run directly.
        if (mWebView.isPageLoaded()) mWebView.loadInitialJavascript();
    }

    @Override
    public void onPause() {
        // Will-disappear runs before did-disappear, and both run before super.onPause; a missing
        // script is skipped.
        if (getNavDoc().getWillDisappearJs() != null) mWebView.loadJavascript(getNavDoc().getWillDisappearJs());
        if (getNavDoc().getDidDisappearJs() != null) mWebView.loadJavascript(getNavDoc().getDidDisappearJs());
        super.onPause();
    }

    @Override
    protected void onReloadTriggered() {
        // Reloads whichever page the view currently holds.
        mWebView.reload();
    }

    @Override
    public void setNavMenu() {
    }
}
