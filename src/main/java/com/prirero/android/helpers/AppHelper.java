/*
 * Static helpers around the application object. The class initializer registers lifecycle
 * callbacks, so each activity resume posts a run of the pending queue. onActivityVisible posts its
 * callback into that queue and tries to run it at once. Both paths run on the main looper, so
 * mPendingCallbacks is touched only there, and callbacks fire once each, in queue order.
 * waitViewHeight reports a view's height at once, or after the first layout that gives it a
 * non-zero height.
 */
package com.prirero.android.helpers;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewTreeObserver;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * App identity, permissions and visibility of the app's activities
 */
public class AppHelper {
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * Every change to the pending list is posted through this main-looper handler.
     */
    protected static final Handler mHandler = new Handler(Looper.getMainLooper());
    // Only touched on the main thread
    protected static final List<OnAppVisibleCallBack> mPendingCallbacks = new ArrayList<>();

    static {
        // Runs the callbacks waiting for an activity once one resumes
        mApp.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Posting makes the queue drain after onActivityResumed returns instead of inside
                // it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runPendingCallbacks();
                    }
                });
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public interface OnAppVisibleCallBack {
        void onAppVisible(FragmentManager currentFragmentManager);
    }

    public interface OnHeightCalculatedCallBack {
        void onHeightCalculated(int height);
    }

    public static String getAppVersion() {
        try {
            return mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string when the package info cannot be found.
            return "";
        }
    }

    public static String getAppId() {
        return mApp.getPackageName();
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(mApp, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isVisible() {
        // Reads a flag kept by PrireRoActivity, with no lifecycle check of its own.
        return PrireRoActivity.mIsAppForeground;
    }

    /**
     * Runs the callback on the UI thread with the FragmentManager of the resumed activity, at once
     * when one is resumed, otherwise as soon as one resumes.
     */
    public static void onActivityVisible(final OnAppVisibleCallBack callBack) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The add runs on the main thread, so the list needs no lock.
                mPendingCallbacks.add(callBack);
                runPendingCallbacks();
            }
        });
    }

    protected static void runPendingCallbacks() {
        // The resumed activity's, null while none is
        FragmentManager fm = mApp.getJsFragmentManager();
        // With no resumed activity, callbacks stay queued until the next onActivityResumed drains
        // them.
        if (fm == null) {
            return;
        }
        // The queue is copied and cleared before calling out, so each callback runs once and queue
        // changes during the loop don't affect it.
        List<OnAppVisibleCallBack> callBacks = new ArrayList<>(mPendingCallbacks);
        mPendingCallbacks.clear();
        for (OnAppVisibleCallBack callBack : callBacks) {
            callBack.onAppVisible(fm);
        }
    }

    /**
     * Calls back once the view has been laid out with a non-zero height
     */
    public static void waitViewHeight(final View view, final OnHeightCalculatedCallBack callBack) {
        // Already laid out: answers synchronously, with no listener added.
        if (view.getHeight() > 0) {
            callBack.onHeightCalculated(view.getHeight());
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layouts with zero height are skipped. The listener is removed before the call,
                // so it fires only once.
                if (view.getHeight() > 0) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    callBack.onHeightCalculated(view.getHeight());
                }
            }
        });
    }
}
