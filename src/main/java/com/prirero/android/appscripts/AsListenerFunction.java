/*
 * Wraps a JavaScript callback as a pending function with its own random UUID, so listeners can be
 * stored and removed by identity. Equality and hash use only that id, so two wrappers around the
 * same JS function are unequal; toString shows just the id.
 */
package com.prirero.android.appscripts;

import com.couchbase.lite.Misc;
import com.google.common.base.MoreObjects;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class AsListenerFunction extends AsPendingFunction {

    protected final String id = Misc.CreateUUID();

    public AsListenerFunction(Function f, Context fc, Scriptable fs) {
        super(f, fc, fs);
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AsListenerFunction that = (AsListenerFunction) o;

        return id.equals(that.id);

    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", getId())
                .toString();
    }
}
