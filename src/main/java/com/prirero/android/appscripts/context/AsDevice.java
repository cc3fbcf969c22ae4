/*
 * Exposes device facts and device features to app scripts as a scriptable object. The identity
 * strings are static, so every instance reports the same values through plain getters. The sharing
 * and ibeacons sub-objects are built on first read through AsObjectFactory with this object as
 * parent, then reused. Orientation is read from the current configuration on each call. The
 * fingerprint check reports through a callback on the event loop and also returns its result
 * directly.
 */
package com.prirero.android.appscripts.context;

import android.content.res.Configuration;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.utils.AsObjectFactory;
import com.prirero.android.helpers.DeviceHelper;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Provides access to functions related to the device, such as sharing and ibeacons.
 */
public class AsDevice extends AsScriptableObject {

    private static final long serialVersionUID = 845656384245046154L;

    //~ Device properties

    public static String locale;
    /**
     * Like locale, these fields are static and shared by all instances; the getters below return
     * null until code outside these getters assigns them.
     */
    public static String modelCode;
    public static String modelName;
    public static String type;
    public static String id;
    public static String language;

    public AsSharing sharing;

    public AsBeaconsManager ibeacons;

    @JSGetter
    public String getOrientation() {
        Configuration currentConfig = mApp.getApplicationContext().getResources().getConfiguration();
        // Only ORIENTATION_PORTRAIT maps to "portrait"; any other value, including undefined, is
        // reported as "landscape".
        boolean isPortrait = (currentConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        return isPortrait ? "portrait" : "landscape";
    }

    @JSGetter
    public AsBeaconsManager getIbeacons() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (ibeacons == null) {
            // Created once per AsDevice instance on first read; later reads return the same
            // object, so state kept on it lasts as long as this instance.
            ibeacons = AsObjectFactory.newObject(this, AsBeaconsManager.class);
        }
        return ibeacons;
    }

    @JSGetter
    public AsSharing getSharing() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (sharing == null) {
            sharing = AsObjectFactory.newObject(this, AsSharing.class);
        }
        return sharing;
    }

    @JSGetter
    public String getId() {
        return id;
    }

    @JSGetter
    public String getLocale() {
        return locale;
    }

    @JSGetter
    public String getModelCode() {
        return modelCode;
    }

    @JSGetter
    public String getModelName() {
        return modelName;
    }

    @JSGetter
    public String getPlatform() {
        return "android";
    }

    @JSGetter
    public String getLanguage() {
        return language;
    }

    @JSGetter
    public String getType() {
        return type;
    }

    @JSFunction
    public boolean checkFingerprintSupported(Function callbackFunction) {
        boolean result = false;
        String error = "";
        // If the helper throws SecurityException, result stays false and error carries the
        // permission message; on success error is the empty string.
        try {
            result = DeviceHelper.isFingerprintSupported(PrireRoApplication.getInstance());
        } catch (SecurityException e) {
            error = "Fingerprint permission required";
        }
        // The callback receives (error, result) on the event loop, while the same boolean is also
        // returned synchronously to the caller.
        Object[] functionParams = {error, result};
        executeFunctionOnEventLoop(callbackFunction, functionParams);
        return result;
    }

}
