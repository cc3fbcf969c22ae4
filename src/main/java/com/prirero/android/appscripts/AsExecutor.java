package com.prirero.android.appscripts;

import com.couchbase.lite.javascript.CustomWrapFactory;
import com.couchbase.lite.javascript.FixedScopeFunctionObject;
import com.couchbase.lite.util.Log;
import com.prirero.android.appscripts.context.AsContext;
import com.prirero.android.appscripts.context.AsEvent;
import com.prirero.android.appscripts.utils.AsObjectFactory;
import com.prirero.android.appscripts.utils.LoggingRunnableDecorator;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.AppScripts;
import com.prirero.android.utils.PrireRoLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.RequireBuilder;
import org.mozilla.javascript.commonjs.module.provider.ModuleSourceProvider;
import org.mozilla.javascript.commonjs.module.provider.SoftCachingModuleScriptProvider;

import patched.org.mozilla.javascript.commonjs.module.PatchedRequire;

/**
 * Singleton for executing App Scripts JS on single thread and providing JS specific context
 */
public class AsExecutor {

    /**
     * Scripts and timers all run on one event-loop thread, because the Rhino context entered there
     * is bound to that thread.
     */
    protected static final String TAG = AsExecutor.class.getSimpleName();
    private static AsExecutor instance = null;
    private Scriptable mScope;
    private WrapFactory mWrapFactory;
    private Context mContext;
    private PatchedRequire mRequire;
    private Map<Integer, ScheduledFuture> scheduledJSFutures = new HashMap<>();
    private ScheduledExecutorService eventLoopExecutorService;
    private ExecutorService workersExecutorService;

    private AsExecutor() {
        eventLoopExecutorService = Executors.newSingleThreadScheduledExecutor(new EventLoopThreadFactory());
        // Worker pool of four threads for tasks kept off the event loop; nothing run there may
        // touch the JS context.
        workersExecutorService = Executors.newFixedThreadPool(4, new JsDefaultThreadFactory());
        // Setup is queued, not run inline, so the context is entered on the event-loop thread;
        // tasks submitted later run after it in queue order.
        eventLoopExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                mContext = Context.enter();
                // Level -1 makes Rhino interpret scripts instead of generating JVM bytecode, which
                // Android cannot load.
                mContext.setOptimizationLevel(-1);

                mScope = new AppScriptsFunctionContainer(Context.getCurrentContext());
                mWrapFactory = new CustomWrapFactory(mScope);
                mContext.setWrapFactory(mWrapFactory);

                // Add the console
                mScope.put("console", mScope, Context.javaToJS(new AsConsole(), mScope));

                // Add the timeout functions
                registerFunction("setTimeout", mScope);
                // Each name must match a method declared on AppScriptsFunctionContainer, found by
                // reflection.
                registerFunction("clearTimeout", mScope);

                // Register the require object
                try {
                    final ModuleSourceProvider sourceProvider = new AppScriptsModuleProvider(AppScripts.getInstance());
                    final ModuleScriptProvider scriptProvider = new SoftCachingModuleScriptProvider(sourceProvider);
                    final RequireBuilder builder = new RequireBuilder();
                    builder.setModuleScriptProvider(scriptProvider);
                    // The last argument sandboxes require so modules resolve only through the
                    // script provider.
                    mRequire = new PatchedRequire(
                            mContext, mScope,
                            scriptProvider,
                            null,
                            null,
                            true // sandboxed
                    );

                    mRequire.setParentScope(mScope);
                    mRequire.setPrototype(mScope);
                    mRequire.install(mScope);
                } catch (final Exception e) {
                    // A failure leaves mRequire null, and clearing the module cache later would
                    // then fail on the event loop.
                    Log.e("CBLite", "Unable to load require function!", e);
                }
            }
        });
    }

    /**
     * Synchronized, so callers on different threads at the same moment share one instance.
     */
    public static synchronized AsExecutor getInstance() {
        if (instance == null) {
            instance = new AsExecutor();
        }
        return instance;
    }

    /**
     * The cache clear is queued on the old event loop, which the restart then shuts down at once,
     * so it may never run.
     */
    public void cleanPerEventJsData() {
        clearRequireCache();
        restartExecutors();
        AsEvent.cleanShared();
    }

    private void clearRequireCache() {
        eventLoopExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                mRequire.invalidateCachedModules();
            }
        });
    }

    private void restartExecutors() {
        workersExecutorService.shutdownNow();
        eventLoopExecutorService.shutdownNow();
        // Old futures are dropped from the map even if their executor is still finishing one.
        scheduledJSFutures.clear();
        // Later getInstance calls return the fresh executor; objects holding the old one submit to
        // a stopped service.
        instance = new AsExecutor();
    }

    /**
     * Run script asynchronously and call callback.
     * <p>
     * This method will return immediately after starting event to run js.
     *
     * @param scriptSource     String with js source.
     * @param params           parameters which will be accessible to js.
     * @param jsSourceName     name to be displayed in form of logs/exceptions.
     * @param callbackFunction called with the result, or with the error.
     */
    public void runScript(final String scriptSource, final Map<String, Object> params, final String jsSourceName, final OnScriptExecutedCallBack callbackFunction) {
        // Null script and disabled App Scripts report the error on the calling thread, before
        // anything is queued.
        if (scriptSource == null) {
            callbackFunction.handleErrorResult("Unable to execute null script for path: " + jsSourceName);
        } else if (!AppScripts.appScriptsEnabled()) {
            callbackFunction.handleErrorResult("App Script is not enabled");
        } else {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callbackFunction.setJsScriptNameAndParams(jsSourceName, params);
                    final CallBackWrapper callBackWrapper = new CallBackWrapper(callbackFunction);

                    try {
                        // Create the context object
                        final Object[] functionParams = new Object[3];
                        functionParams[0] = AsObjectFactory.newObject(mScope, AsContext.class);
                        // Scripts always get an object as their second argument, empty when params
                        // are null or empty.
                        functionParams[1] = params != null && !params.isEmpty() ? Context.javaToJS(params, mScope) : new NativeObject();
                        functionParams[2] = callBackWrapper;

                        // Create the function
                        final Function fct = mContext.compileFunction(mScope, scriptSource, jsSourceName, 1, null);

                        // Call the function with params
                        fct.call(mContext, mScope, mScope, functionParams);
                    } catch (Exception e) {
                        PrireRoLog.e(TAG, "Unable to execute JS: " + jsSourceName, e);
                        // Compile and runtime errors reach the callback; a script that never calls
                        // back and does not throw reports nothing.
                        callbackFunction.handleErrorResult(e);
                    }
                }
            };
            executeOnEventLoop(runnable);
        }
    }

    /**
     * Executes script synchronously. E.g. it will wait for callback from JS.
     *
     * Note: do not use this method on main thread. If js callback will be never called and JS execution
     * fail then <i>ANR (after few seconds Application is Not Responding)</i>.
     *
     * Default time limit for method execution is equal to 30 seconds.
     *
     * @param scriptSource String with js source
     * @param params       parameters which will be accessible to js
     * @param jsSourceName name to be displayed in form of logs/exceptions
     * @return object given from js as result
     * @throws TimeoutException     js execution took longer then the default time limit
     * @throws InterruptedException if interrupted while waiting for js execution
     * @throws Throwable            if exception occurred during JS execution
     */
    public Object runScriptSynchronously(final String scriptSource, final Map<String, Object> params,
                                         final String jsSourceName) throws Throwable {
        return runScriptSynchronously(scriptSource, params, jsSourceName, 30);
    }

    /**
     * Executes script synchronously. E.g. it will wait for callback from JS.
     *
     * Note: do not use this method on main thread. If js callback will be never called and JS execution
     * fail then <i>ANR (after few seconds Application is Not Responding)</i>.
     *
     * @param scriptSource                  String with js source
     * @param params                        parameters which will be accessible to js
     * @param jsSourceName                  name to be displayed in form of logs/exceptions
     * @param maxSecondsToWaitJsExecution   maximum time that we'll wait JS execution completion.
     *                                      Note: JS execution should be as fast as possible because this method
     *                                      block calling thread until it's finished.
     * @return                              object given from js as result
     * @throws TimeoutException             js execution took longer then <code>maxSecondsToWaitJsExecution</code>
     * @throws InterruptedException         if interrupted while waiting for js execution
     * @throws Throwable                    if exception occurred during JS execution
     */
    public Object runScriptSynchronously(final String scriptSource, final Map<String, Object> params,
                                         final String jsSourceName, final int maxSecondsToWaitJsExecution)
            throws InterruptedException, Throwable, ErrorResultException {

        // The latch is released by either callback, so one wait covers both success and error.
        final CountDownLatch jsFinishedLatch = new CountDownLatch(1);
        final AtomicReference<Object> resultReference = new AtomicReference<>();
        final AtomicReference<Throwable> errorReference = new AtomicReference<>();

        runScript(scriptSource, params, jsSourceName, new OnScriptExecutedCallBack() {
            @Override
            protected void onSuccessResult(Object resultObj) {
                resultReference.set(resultObj);
                jsFinishedLatch.countDown();
            }

            @Override
            protected void onErrorResult(Throwable error) {
                errorReference.set(error);
                jsFinishedLatch.countDown();
            }
        });

        // Returns false on timeout; the script keeps running on the event loop after the caller
        // gives up.
        final boolean scriptExecuted = jsFinishedLatch.await(maxSecondsToWaitJsExecution, TimeUnit.SECONDS);
        if (!scriptExecuted) {
            throw new TimeoutException("Execution of JS (" + jsSourceName + ") took more then " +
                    maxSecondsToWaitJsExecution + " seconds.");
        }

        Throwable errorFromJs = errorReference.get();
        if (errorFromJs != null) {
            // Rethrows the error from JS so the caller sees it as if thrown here.
            throw errorFromJs;
        }

        // success execution
        return resultReference.get();
    }

    public void executeOnEventLoop(final Runnable runnable) {
        eventLoopExecutorService.submit(new LoggingRunnableDecorator(runnable));
    }

    public void executeAppScriptsWorkers(final Runnable runnable) {
        workersExecutorService.submit(new LoggingRunnableDecorator(runnable));
    }

    private void registerFunction(final String name, final Scriptable scope) {
        try {
            for (final Method method : AppScriptsFunctionContainer.class.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    // Takes the first declared method with the name, so overloads would make the
                    // choice unreliable.
                    final FunctionObject fn = new FixedScopeFunctionObject(name, method, scope, scope);
                    scope.put(name, scope, fn);
                    break;
                }
            }
        } catch (final SecurityException e) {
            Log.w("CBLite", String.format("Unable to get method '%s' from class '%s'.", name,
                    AppScriptsFunctionContainer.class.getName()));
        }
    }

    public static class EventLoopThreadFactory extends JsDefaultThreadFactory {
        @Override
        protected String getThreadPoolName() {
            return "event-loop-pool";
        }
    }

    private class CallBackWrapper extends BaseFunction {

        private static final long serialVersionUID = 7774618789289040750L;

        private final OnScriptExecutedCallBack callback;

        public CallBackWrapper(OnScriptExecutedCallBack callback) {
            this.callback = callback;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, final Object[] callBackData) {
            this.callback.onDone(callBackData);
            return Undefined.instance;
        }
    }

    /**
     * The top-level scope object; its public methods become the global JS functions registered
     * above.
     */
    class AppScriptsFunctionContainer extends ImporterTopLevel {

        private static final long serialVersionUID = -1747645576543133567L;

        public AppScriptsFunctionContainer(Context cx) {
            super(cx);
        }

        /**
         * Ids are random, not increasing, so two timers can get the same id and the second
         * replaces the first in the map.
         */
        public int setTimeout(final Function function, Double delay) {
            if (function != null) {
                final int timeoutId = randomInt();
                // A missing delay becomes 0 ms, running on the next free turn of the event loop.
                long delayMillis = CouchTyper.toLong(delay, 0);
                ScheduledFuture<?> scheduledJSFuture = eventLoopExecutorService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Removed before the call so a clearTimeout from inside the callback finds
                        // nothing to cancel.
                        scheduledJSFutures.remove(timeoutId);
                        function.call(mContext, mScope, mScope, ScriptRuntime.emptyArgs);
                    }
                }, delayMillis, TimeUnit.MILLISECONDS);
                scheduledJSFutures.put(timeoutId, scheduledJSFuture);
                return timeoutId;
            }
            throw new IllegalArgumentException("Missing function for timeout");
        }

        public void clearTimeout(int timeoutId) {
            // The map is touched only from the event-loop thread, which is why a plain HashMap
            // serves here.
            ScheduledFuture scheduledJsFuture = scheduledJSFutures.remove(timeoutId);
            if (scheduledJsFuture != null) {
                // Passes false so a callback already running is not interrupted.
                scheduledJsFuture.cancel(false);
            }
        }

        protected int randomInt() {
            // Gives 0 up to Integer.MAX_VALUE - 1; never negative.
            return (int) (Math.random() * Integer.MAX_VALUE);
        }

    }
}
