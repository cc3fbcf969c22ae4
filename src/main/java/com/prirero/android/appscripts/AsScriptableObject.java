/*
 * Base for script-visible host objects: it gives subclasses the shared service manager and
 * application instance, helpers that treat JavaScript undefined like null, a query-string builder,
 * and a way to queue a JavaScript function on the AsExecutor event loop. Unlike AsRunnable, it
 * stores no context; it reads Rhino's current context for the running thread and uses the object
 * itself as scope.
 */
package com.prirero.android.appscripts;

import com.google.common.base.MoreObjects;
import com.google.common.base.Verify;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.UrlUtils;

import java.util.Iterator;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class AsScriptableObject extends ScriptableObject {

    protected static final ServiceManager mSmgr = ServiceManager.getInstance();

    private static final long serialVersionUID = -62713799962997448L;

    protected final PrireRoApplication mApp = PrireRoApplication.getInstance();

    public AsScriptableObject() {
    }

    /**
     * Pairs are emitted in the converted map's iteration order; for example, entries a→1 and b→x
     * give "a=1&b=x", and an empty map gives an empty string.
     */
    protected String buildQueryParams(Map<String, Object> params) {
        Map<String, String> stringParams = UrlUtils.fromJsToStringQueryParams(params);

        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = stringParams.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            sb.append(pair.getKey()).append("=").append(pair.getValue());
            // The separator goes only between pairs, so there is no trailing "&".
            if (it.hasNext()) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    protected boolean isNullOrUndefined(Object object) {
        return object == null || object == Undefined.instance;
    }

    protected <T> T undefinedToNull(T object) {
        return object == Undefined.instance ? null : object;
    }

    @Override
    public String getClassName() {
        // Rhino exposes each subclass under this name, so it matches the subclass's simple Java
        // class name.
        return this.getClass().getSimpleName();
    }

    public Context getContext() {
        return Context.getCurrentContext();
    }

    public Scriptable getScope() {
        return this;
    }

    public void executeFunctionOnEventLoop(final Function function, Object[] functionParams) {

        Verify.verifyNotNull(function, "Nothing to execute, function is null");

        final Object[] notNullFunctionParams = MoreObjects.firstNonNull(functionParams, ScriptRuntime.emptyArgs);

        AsExecutor.getInstance().executeOnEventLoop(
                new Runnable() {

                    @Override
                    public void run() {
                        // getContext() is evaluated when the runnable runs, so the call uses the
                        // context current on the event-loop thread, not the caller's.
                        function.call(getContext(), getScope(), getScope(), notNullFunctionParams);
                    }
                });
    }
}
