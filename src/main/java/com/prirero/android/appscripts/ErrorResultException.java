/*
 * Unchecked exception carrying the error value that an AppScripts function returned. The message
 * embeds that value serialized as JSON, and the raw value stays available through the getter.
 */
package com.prirero.android.appscripts;

import ro.isdc.wro.extensions.script.RhinoUtils;

public class ErrorResultException extends RuntimeException {

    private final Object jsErrorObj;

    /**
     * @param jsErrorObj json object as js Object instance
     */
    public ErrorResultException(Object jsErrorObj) {
        super("AppScripts function has returned an error: " + RhinoUtils.toJson(jsErrorObj, true));
        this.jsErrorObj = jsErrorObj;
    }

    public Object getJsErrorResult() {
        return jsErrorObj;
    }
}
