/*
 * Static wrappers over Build, Locale, display metrics and system services, plus a registry of
 * named reentrant locks. Each version check compares SDK_INT with a version code, so it holds on
 * that release and any later one. getLock returns with the named lock held, and the caller must
 * call releaseIfHeld on the same thread before other threads can take it.
 */
package com.prirero.android.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.prirero.android.PrireRoApplication;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * OS version, device identity, density and keyboard utilities
 */
public class DeviceHelper {
    /**
     * One lock per name, created on first request and never removed; the concurrent map allows
     * lookups from many threads at once.
     */
    protected static final Map<String, ReentrantLock> mLocks = new ConcurrentHashMap<>();

    public static int getOsAPI() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isJellyBeanMR1() {
        // True on that API level and above; e.g. API 21 also passes isKitKat.
        return getOsAPI() >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isKitKat() {
        return getOsAPI() >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipop() {
        return getOsAPI() >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallow() {
        return getOsAPI() >= Build.VERSION_CODES.M;
    }

    public static String getOsType() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModelName() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * ISO 639 language of the device, e.g. "fr"
     */
    public static String getSystemDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Device locale, e.g. "fr_FR"
     */
    public static String getSystemDefaultLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * dp to px
     */
    public static float toDensity(float dp) {
        // Multiplies by the display density: at density 2.0, 16 dp gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                PrireRoApplication.getInstance().getResources().getDisplayMetrics());
    }

    /**
     * dp to px, as toDensity
     */
    public static float fromDensity(float dp) {
        // Returns the same value as toDensity, e.g. 16 dp gives 32 px at density 2.0.
        return toDensity(dp);
    }

    public static void hideKeyboard(Context context, View view) {
        // A null view is ignored, since its window token is needed.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, View view) {
        // Focus is requested first, because the keyboard is shown for this view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void forceHideKeyboard(Activity activity) {
        // The soft input mode keeps the keyboard hidden for this window, not only the open one.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            // Without a focused view, the decor view's token is used, so the hide still targets
            // this window.
            focus = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, focus);
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * True from Marshmallow on when a sensor exists and a fingerprint is enrolled
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isFingerprintSupported(Context context) {
        // Below Marshmallow there is no fingerprint service, so the check stops here.
        if (!isMarshmallow()) {
            return false;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /**
     * Takes the named lock, waiting until no other thread holds it
     */
    public static DataLoadingLock getLock(Context context, String name) {
        ReentrantLock lock = mLocks.get(name);
        if (lock == null) {
            // If two threads race, putIfAbsent keeps the first lock, and reading the map again
            // gives both threads that same lock.
            mLocks.putIfAbsent(name, new ReentrantLock());
            lock = mLocks.get(name);
        }
        // Blocks until the lock is free. The same thread may take it again, and each take needs
        // its own release.
        lock.lock();
        return new DataLoadingLock(lock);
    }

    public static class DataLoadingLock {
        protected final ReentrantLock mLock;

        DataLoadingLock(ReentrantLock lock) {
            mLock = lock;
        }

        public void releaseIfHeld() {
            // Only the holding thread unlocks, since ReentrantLock.unlock from another thread
            // throws. One call releases one hold, so a lock taken twice needs two calls.
            if (mLock.isHeldByCurrentThread()) {
                mLock.unlock();
            }
        }
    }
}
