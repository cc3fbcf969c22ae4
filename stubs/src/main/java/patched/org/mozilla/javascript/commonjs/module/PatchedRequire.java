// Stands in for PatchedRequire, a patched Rhino Require with invalidateCachedModules() (in no served jar).
package patched.org.mozilla.javascript.commonjs.module;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.Require;

/**
 * Rhino's Require, whose module cache is private: calls go to an inner Require, and dropping the
 * cache replaces it with a new one, so require() runs the modules again.
 */
public class PatchedRequire extends Require {
    private final Scriptable mNativeScope;
    private final ModuleScriptProvider mModuleScriptProvider;
    private final Script mPreExec;
    private final Script mPostExec;
    private final boolean mSandboxed;
    private Require mRequire;

    public PatchedRequire(Context cx, Scriptable nativeScope, ModuleScriptProvider moduleScriptProvider,
                          Script preExec, Script postExec, boolean sandboxed) {
        super(cx, nativeScope, moduleScriptProvider, preExec, postExec, sandboxed);
        mNativeScope = nativeScope;
        mModuleScriptProvider = moduleScriptProvider;
        mPreExec = preExec;
        mPostExec = postExec;
        mSandboxed = sandboxed;
        invalidateCachedModules();
    }

    /** Runs on the thread that entered the Rhino context. */
    public void invalidateCachedModules() {
        mRequire = new Require(Context.getCurrentContext(), mNativeScope, mModuleScriptProvider, mPreExec, mPostExec, mSandboxed);
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return mRequire.call(cx, scope, thisObj, args);
    }
}
