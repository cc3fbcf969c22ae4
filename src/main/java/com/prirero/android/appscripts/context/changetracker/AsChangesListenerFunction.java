package com.prirero.android.appscripts.context.changetracker;

import com.prirero.android.appscripts.AsListenerFunction;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Object representing registered js listener which is notified every time the listened document changes.
 */
public class AsChangesListenerFunction extends AsListenerFunction {

    // the listened document id, used as a prefix of the listener id
    private final String name;

    /**
     * The document id becomes part of the listener id, so the same id namespace is shared by all
     * documents and stays distinct per document.
     */
    public AsChangesListenerFunction(Function callBackFunction, String name, Context jsContext, Scriptable jsScope) {
        super(callBackFunction, jsContext, jsScope);
        this.name = name;
    }

    /**
     * Registration keys and removals match on this prefixed form, so the prefix must not change
     * once the listener is registered.
     */
    @Override
    public String getId() {
        // prefixes the listener id with the listened document id
        return name + "-" + super.getId();
    }
}
