package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.prirero.android.utils.PrireRoLog;

import java.util.HashMap;
import java.util.Map;

/** One action of a function URL (scheme://authority?{json params}), run against a fragment and activity. */
public abstract class PrireRoFunction {
    protected static final String TAG = PrireRoFunction.class.getSimpleName();

    /**
     * Never null: it starts empty and forName only replaces it with a non-null map, so subclasses
     * read it without checks.
     */
    protected Map<String, Object> mParameters = new HashMap<>();

    /** The function for an authority; unknown ones give a function that only logs when run. */
    public static PrireRoFunction forName(final String authority, Map<String, Object> parameters) {
        PrireRoFunction function;
        // Authorities are matched exactly and case-sensitively. Any other text gets the logging
        // fallback.
        if ("nav".equals(authority)) {
            function = new OpenNavFunction();
        } else if ("eventslist".equals(authority)) {
            function = new OpenEventsListFunction();
        } else if ("alert".equals(authority)) {
            function = new AlertFunction();
        } else if ("diagnostics".equals(authority)) {
            function = new OpenDiagnosticsFunction();
        } else if ("settings".equals(authority)) {
            function = new OpenSettingsFunction();
        } else {
            // Unknown authorities still give a runnable function, so callers need no null check
            // and a bad link only logs.
            function = new PrireRoFunction() {
                @Override
                public void execute(Fragment fragment, Activity activity) {
                    PrireRoLog.e(TAG, "Unknown function: " + authority);
                }
            };
        }
        // The caller's map is kept as is, not copied, so later changes to it show through
        // getParameters.
        if (parameters != null) function.mParameters = parameters;
        return function;
    }

    public Map<String, Object> getParameters() {
        return mParameters;
    }

    /** fragment may be null. */
    public abstract void execute(Fragment fragment, Activity activity) throws Exception;
}
