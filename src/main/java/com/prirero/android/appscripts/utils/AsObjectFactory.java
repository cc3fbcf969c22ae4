package com.prirero.android.appscripts.utils;

import com.prirero.android.appscripts.AsScriptableObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.WeakHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Creates AppScripts Objects in correct scope for particular Javascript code.
 */
public final class AsObjectFactory {

    private AsObjectFactory() {
    }

    /**
     * Keyed weakly by top-level scope, so a scope's list of defined classes is dropped once that
     * scope is no longer reachable. Not synchronized; callers on different threads sharing this
     * map are not guarded.
     */
    static final WeakHashMap<Scriptable, ArrayList<Class<? extends AsScriptableObject>>>
    perScopeRegisteredToExposeJavaClasses = new WeakHashMap<>();

    /**
     * Creates an object of the given class in the top level scope, defining the class
     * there first via {@link ScriptableObject#defineClass} if it wasn't defined yet.
     */
    public static <T extends AsScriptableObject> T newObject(
            Scriptable currentScope, Class<T> asClass)
            throws IllegalAccessException, InvocationTargetException, InstantiationException {

        // Classes and the new object are tied to the top-level scope, not the caller's nested
        // scope, so one definition serves every function running under that top scope.
        final Scriptable topScope = ScriptableObject.getTopLevelScope(currentScope);

        final Context context = Context.getCurrentContext();
        // Context.newObject needs a Rhino context entered on this thread; without one the call
        // cannot proceed, so fail early with the thread name.
        if (context == null) {
            throw new IllegalStateException("No context is associated with current thread: "
                    + Thread.currentThread().getName());
        }

        // Expose class to the top level scope, so that later we can match it to JS method call
        // and execute requested method.
        // We just define class in top level scope if it wasn't defined there yet.
        ArrayList<Class<? extends AsScriptableObject>> exposedClasses =
                perScopeRegisteredToExposeJavaClasses.get(topScope);

        if (exposedClasses == null) {
            exposedClasses = new ArrayList<>();
            perScopeRegisteredToExposeJavaClasses.put(topScope, exposedClasses);
        }

        // defineClass runs at most once per class per top scope; a second definition of the same
        // class in that scope is skipped.
        if (!exposedClasses.contains(asClass)) {
            exposedClasses.add(asClass);
            ScriptableObject.defineClass(topScope, asClass);
        }

        // Creates Object that can handle methods
        // Here we use `topScope`
        // The cast is unchecked; the object is looked up by simple class name, so two classes
        // sharing a simple name in one scope would collide.
        return (T) context.newObject(topScope, asClass.getSimpleName());
    }

}
