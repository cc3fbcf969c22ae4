/*
 * Holds a Rhino context and scope captured at construction, so subclasses, which supply run(), can
 * wrap Java objects for JavaScript and queue JavaScript callbacks. Queued functions run later on
 * the AsExecutor event loop with that same stored context and scope.
 */
package com.prirero.android.appscripts;

import com.google.common.base.MoreObjects;
import com.google.common.base.Verify;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public abstract class AsRunnable implements Runnable {

    private Context mContext;
    private Scriptable mScope;

    public AsRunnable(Context jsContext, Scriptable jsScope) {
        mContext = jsContext;
        mScope = jsScope;
    }

    public Scriptable wrapToJs(Object javaObjectToWrap) {
        // A null input returns null without wrapping. Any other object goes through the context's
        // WrapFactory with the stored scope.
        return javaObjectToWrap == null ? null
                : getRunnableContext().getWrapFactory()
                .wrapNewObject(getRunnableContext(), getRunnableScope(), javaObjectToWrap);
    }

    public void executeFunctionOnEventLoop(final Function function, Object[] functionParams) {

        Verify.verifyNotNull(function, "Nothing to execute, function is null");

        // A null argument array becomes Rhino's empty argument array, so the function always gets
        // an array.
        final Object[] notNullFunctionParams = MoreObjects.firstNonNull(functionParams, ScriptRuntime.emptyArgs);

        AsExecutor.getInstance().executeOnEventLoop(
                new Runnable() {

                    @Override
                    public void run() {
                        // The stored scope serves as both the call scope and the this object.
                        function.call(mContext, mScope, mScope, notNullFunctionParams);
                    }
                });
    }

    public Context getRunnableContext() {
        return mContext;
    }

    public Scriptable getRunnableScope() {
        return mScope;
    }
}
