// Stands in for CustomWrapFactory(Scriptable) of the couchbase-lite-java-javascript build the app was written against (1.4.1 has only wrapper.CustomWrapFactory()).
package com.couchbase.lite.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/** Maps and Lists become JS objects and arrays whose prototypes come from the given scope. */
public class CustomWrapFactory extends com.couchbase.lite.javascript.wrapper.CustomWrapFactory {
    private final Scriptable mScope;

    public CustomWrapFactory(Scriptable scope) {
        mScope = scope;
    }

    @Override
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class staticType) {
        return super.wrapAsJavaObject(cx, mScope, javaObject, staticType);
    }
}
