// Stands in for FixedScopeFunctionObject of the couchbase-lite-java-javascript build the app was written against (absent from 1.4.1).
package com.couchbase.lite.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

import java.lang.reflect.Method;

/** A Java method as a JS function that always runs with the fixed scope as scope and receiver. */
public class FixedScopeFunctionObject extends FunctionObject {
    private final Scriptable mFixedScope;

    public FixedScopeFunctionObject(String name, Method method, Scriptable scope, Scriptable fixedScope) {
        super(name, method, scope);
        mFixedScope = fixedScope;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return super.call(cx, mFixedScope, mFixedScope, args);
    }
}
