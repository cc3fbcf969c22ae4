package com.prirero.android.models;

import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsGlobalEventHandlers;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.Map;

/**
 * Lazily created singleton holding the current appscripts document. getInstance has no
 * synchronisation, so first access from two threads can create two instances.
 */
public class AppScripts {

    private static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    private static AppScripts instance;
    protected static final String TAG = AppScripts.class.getSimpleName();

    private String currentRevision;
    private Map<String, Object> sources;

    public static AppScripts getInstance() {
        if (instance == null) {
            instance = new AppScripts();
        }

        return instance;
    }

    public static boolean appScriptsEnabled() {
        return mApp.getActiveEvent() != null
                && mApp.getActiveEvent().getManifest().getAppScripts() != null;
    }

    public void setSources(Map<String, Object> appScriptsDoc) {
        //remove unnecessary attributes
        appScriptsDoc.remove("_id");
        appScriptsDoc.remove("fp_owner");
        appScriptsDoc.remove("fp_repl_priority");

        // The revision is pulled out of the map so that sources keep only script content.
        currentRevision = CouchTyper.toString(appScriptsDoc.remove("_rev"));

        // if this is not the first load, run the unload scripts first...
        if (sources != null) {
            // Unload scripts run against the old sources. That is why they run before the field is
            // replaced, and only when something was loaded before.
            new AsGlobalEventHandlers().executeOnUnloadScripts();
        }

        // any time the sources are updated, per-event AppScripts js data is invalid
        AsExecutor.getInstance().cleanPerEventJsData();

        // Load scripts below must see the new sources, so this assignment has to come first.
        sources = appScriptsDoc;

        // ...now we can load the event data:
        new AsGlobalEventHandlers().executeOnLoadScripts();
    }

    public void initValues() {
        sources = null;
    }

    /**
     * @return the app's `lib`. `null` if we don't have one.
     */
    public Map<String, Object> getLib() {
        return sources == null ? null : CouchTyper.toNullableMap(sources.get("lib"));
    }

    public Map<String, Object> getValue(String key) {
        return sources == null ? null : CouchTyper.toNullableMap(sources.get(key));
    }

    public Map<String, Object> getSources() {
        return sources;
    }

    public String getJsSourceCode(String JsPath) throws IOException {
        // A path like "lib/locale/en" walks sources["lib"]["locale"]["en"]. A missing step or a
        // non-map node ends up in the catch below.
        String[] keysArray = JsPath.split("/");

        Object node = sources;

        try {
            for (String key : keysArray) {
                node = ((Map<String, Object>) node).get(key);
            }

            if (node == null) {
                throw new NullPointerException("Missing leaf");
            }

            // A leaf that is a map or some other non-string also fails the cast and is reported as
            // missing.
            return (String) node;
        } catch (ClassCastException | NullPointerException e) {
            String noJsSourceFoundMsg = "No js source found in `appscripts` document for path: " + JsPath;

            /* Don't write unhelpful exception to log if we don't have a locale file on server.
               This can be considered normal. */
            if (!JsPath.startsWith("lib/locale/")) {
                PrireRoLog.w(TAG, noJsSourceFoundMsg, e);
            }

            throw new IOException(noJsSourceFoundMsg, e);

        }
    }

    public String getCurrentRevision() {
        // Returns "" before the first setSources, never null.
        return Strings.nullToEmpty(currentRevision);
    }
}
