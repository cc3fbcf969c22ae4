package com.prirero.android.reporting.reporter;

import com.getsentry.raven.event.Event;
import com.getsentry.raven.event.EventBuilder;
import com.getsentry.raven.event.interfaces.ExceptionInterface;
import com.google.common.collect.ImmutableMap;
import com.prirero.android.reporting.utils.SentryDataSchema;

import java.util.Map;

import org.mozilla.javascript.RhinoException;

import ro.isdc.wro.extensions.script.RhinoUtils;

/**
 * Every event from this reporter carries JS thread info, because the constructor registers that
 * helper on raven.
 */
public class SentryAppScriptsReporter extends SentryReporter {

    // Sentinels used when the script name and params are not known
    private final static String unknownJsSourceName = "undetermined_by_java";
    /**
     * Both sentinels are compared by reference, so only these exact instances mean "unknown"; an
     * equal map or string passed in by a caller still counts as set.
     */
    private final static Map<String, ?> unknownJsScriptParams = ImmutableMap.of(unknownJsSourceName,"");

    public SentryAppScriptsReporter(String dsn) {
        super(dsn);

        // adds the JS thread info to every event built by raven
        raven.addBuilderHelper(jsThreadInfoBuilderHelper);
    }

    public void reportAppScriptError(RhinoException jsError) {
        reportAppScriptError(jsError, unknownJsSourceName, unknownJsScriptParams);
    }

    /**
     * Unlike the Android reporter, this sends even when isReportingEnabled() would be false,
     * because it does no such check.
     */
    public void reportAppScriptError(RhinoException jsError, String jsScriptName, Map<String,?> scriptParams) {
        EventBuilder eventBuilder = new EventBuilder()
                .withSentryInterface(new ExceptionInterface(jsError))
                .withLevel(Event.Level.ERROR);

        // exceptions will set themselves Event.message as Class.toString,
        // we set the message to be the line action that caused the jsError (not useful on its own)
        // append the stack trace (useful)
        if (isSourceNameSet(jsScriptName)) {
            // The tag is skipped only when the name is the sentinel instance; a null name still
            // passes the check and is tagged.
            eventBuilder.withTag(SentryDataSchema.Tag.AppScripts.JS_SOURCE_NAME, jsScriptName);
        }
        if (isScriptParamsSet(scriptParams)) {
            // Params are stored as JSON text in an extra, not as a tag.
            eventBuilder.withExtra(SentryDataSchema.Extra.AppScripts.JS_SCRIPT_PARAMS, RhinoUtils.toJson(scriptParams));
        }
        // For example, a message "x is not defined" followed by a line separator and the Rhino
        // script stack trace; the stack trace is the useful part.
        String jsErrorWithStackTrace = jsError.getMessage() + System.lineSeparator() + jsError.getScriptStackTrace();
        eventBuilder.withMessage(jsErrorWithStackTrace);

        raven.runBuilderHelpers(eventBuilder);
        raven.sendEvent(eventBuilder.build());
    }

    // Sanity checks

    protected boolean isScriptParamsSet(Map<String, ?> scriptParams){
        // Reference comparison on purpose: only the shared sentinel map counts as "not set".
        return unknownJsScriptParams != scriptParams;
    }

    protected boolean isSourceNameSet(String jsScriptName){
        // Reference comparison: a caller-built string equal to the sentinel text is still treated
        // as set.
        return unknownJsSourceName != jsScriptName;
    }

}
