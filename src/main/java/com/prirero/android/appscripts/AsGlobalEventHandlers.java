/*
 * Finds global event scripts in the App Scripts sources and runs them for load, unload, show and
 * hide through the shared AsExecutor. The constructor walks the source tree once and fills four
 * lists by key name; each execute method then runs its own list. Show and hide work as a pair:
 * each stamps its own time label and start time, then reads the other's to tell scripts how long
 * the app spent in the opposite state. Only unload waits for its scripts; the others return at
 * once and only log failures.
 */
package com.prirero.android.appscripts;

import com.prirero.android.appscripts.context.AsDatabase;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.TimeHelper;
import com.prirero.android.models.AppScripts;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsGlobalEventHandlers {
    private final String TAG = AsGlobalEventHandlers.class.getSimpleName();
    private static final String ON_LOAD_JS = "_on_load";
    private static final String ON_UNLOAD_JS = "_on_unload";
    private static final String ON_SHOW_JS = "_on_show";
    private static final String ON_HIDE_JS = "_on_hide";

    private List<String> onLoadScripts = new ArrayList<>();
    private List<String> onUnloadScripts = new ArrayList<>();
    private List<String> onShowScripts = new ArrayList<>();
    private List<String> onHideScripts = new ArrayList<>();

    /**
     * Static, so these timestamps outlive any one instance. They hold seconds (system milliseconds
     * divided by 1000) and stay 0 until the first show or hide call.
     */
    private static long inForegroundSince;
    private static long inBackgroundSince;

    public AsGlobalEventHandlers() {
        findGlobalEventsScripts(AppScripts.getInstance().getSources());
    }

    /**
     * Each script is queued asynchronously with no params; failures are logged and never reach the
     * caller.
     */
    public void executeOnLoadScripts() {
        for (String script : onLoadScripts) {
            AsExecutor.getInstance().runScript(script, null,
                    ON_LOAD_JS, new OnScriptExecutedCallBack(){
                        @Override
                        protected void onSuccessResult(Object resultObj) {
                        }

                        @Override
                        protected void onErrorResult(Throwable t) {
                            PrireRoLog.w(TAG, "Unable to execute _on_load script.", t);
                        }
                    });
        }
    }

    /**
     * Runs each script in turn and blocks for up to the 30-second default per script, so n scripts
     * can wait up to n times 30 seconds. Listeners are removed only after the loop, so unload
     * scripts can still use them.
     */
    public void executeOnUnloadScripts() {
        AsExecutor executor = AsExecutor.getInstance();
        for (String script : onUnloadScripts) {
            try {
                executor.runScriptSynchronously(script, null, ON_UNLOAD_JS);
            } catch (Throwable e) {
                PrireRoLog.w(TAG, "Unable to execute _on_unload script.", e);
            }

        }

        AsDatabase.removeAllDbListeners();
    }

    public void executeOnShowScripts() {
        inForegroundSince = TimeHelper.getSystemTimeInMillis() / 1000;
        TimeHelper.saveTimeLabel(ON_SHOW_JS);
        // Elapsed time since the matching hide label, in seconds with integer division: 2999 ms
        // gives 2. Read once, as reading removes the label, so every show script gets it.
        long secondsInBackground = TimeHelper.removeTimeLabel(ON_HIDE_JS) / 1000;
        for (String script : onShowScripts) {

            // A fresh map per script, so one script cannot change the params another script
            // receives.
            Map<String, Object> params = new HashMap<>();
            params.put("inBackgroundSince", inBackgroundSince);
            params.put("secondsInBackground", secondsInBackground);

            AsExecutor.getInstance().runScript(script, params,
                    ON_SHOW_JS, new OnScriptExecutedCallBack() {

                        @Override
                        protected void onSuccessResult(Object resultObj) {
                        }

                        @Override
                        protected void onErrorResult(Throwable t) {
                            PrireRoLog.w(TAG, "Unable to execute _on_show script.", t);
                        }
                    });
        }
    }

    public void executeOnHideScripts() {
        // Mirrors the show path: the hide label is saved before the show label is read and
        // removed, so the next show call can measure background time. Example: a show label set
        // 90500 ms earlier gives secondsInForeground 90.
        inBackgroundSince = TimeHelper.getSystemTimeInMillis() / 1000;
        TimeHelper.saveTimeLabel(ON_HIDE_JS);
        long secondsInForeground = TimeHelper.removeTimeLabel(ON_SHOW_JS) / 1000;
        for (String script : onHideScripts) {

            Map<String, Object> params = new HashMap<>();
            params.put("inForegroundSince", inForegroundSince);
            params.put("secondsInForeground", secondsInForeground);

            AsExecutor.getInstance().runScript(script, params,
                    ON_HIDE_JS, new OnScriptExecutedCallBack() {
                        @Override
                        protected void onSuccessResult(Object resultObj) {
                        }

                        @Override
                        protected void onErrorResult(Throwable t) {
                            PrireRoLog.w(TAG, "Unable to execute _on_hide script.", t);
                        }
                    });
        }

    }

    //The following looks into a Map and searches for global event scripts and assigns them to the appropriate lists
    private void findGlobalEventsScripts(Map<String, Object> values) {
        // A null map adds nothing. Nested maps are searched recursively, and their keys are
        // assumed to be Strings.
        if(values != null) {
            for (Map.Entry<String, Object> item : values.entrySet()) {
                if (item.getValue() instanceof Map) {
                    findGlobalEventsScripts((Map<String, Object>) item.getValue());
                } else if (item.getKey().contains(ON_LOAD_JS)) {
                    onLoadScripts.add(CouchTyper.toString(item.getValue()));
                } else if (item.getKey().contains(ON_UNLOAD_JS)) {
                    onUnloadScripts.add(CouchTyper.toString(item.getValue()));
                } else if (item.getKey().contains(ON_SHOW_JS)) {
                    onShowScripts.add(CouchTyper.toString(item.getValue()));
                } else if (item.getKey().contains(ON_HIDE_JS)) {
                    onHideScripts.add(CouchTyper.toString(item.getValue()));
                }
            }
        }
    }
}
