/*
 * Holds a JavaScript function together with the Context and scope it was captured in, so Java code
 * can call it later. trigger never calls it directly; it queues the call on AsExecutor's
 * single-threaded event loop.
 */
package com.prirero.android.appscripts;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class AsPendingFunction {

    private final Function functionToCallBack;
    private final Context functionContext;
    private final Scriptable functionScope;

    public AsPendingFunction(Function f, Context fc, Scriptable fs) {
        functionToCallBack = f;
        functionContext = fc;
        functionScope = fs;
    }

    public void trigger() {
        trigger(null);
    }

    public void trigger(final Object callBackFunctionArgument) {
        AsExecutor.getInstance().executeOnEventLoop(new Runnable() {
            @Override
            public void run() {
                final Object[] functionParams;
                // A null argument calls the function with no arguments; anything else is converted
                // with javaToJS and passed as the only argument.
                if (callBackFunctionArgument != null) {
                    functionParams = new Object[]{Context.javaToJS(callBackFunctionArgument, functionScope)};
                } else {
                    functionParams = ScriptRuntime.emptyArgs;
                }
                functionToCallBack.call(functionContext, functionScope, functionScope, functionParams);
            }
        });
    }

}
