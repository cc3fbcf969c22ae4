/*
 * Collects the values used to render Mustache templates during app activation: app id, branding,
 * device model, OS type and version, app version, device id, system language and system locale.
 * All nine are read once when the map is built, so the map is a snapshot and does not follow later
 * changes.
 */
package com.prirero.android.utils;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Mustache values for app activation procedure
 */
public class ActivationRenderValues extends LinkedHashMap<String, Object> implements Serializable {

    private static final String APP_ID_KEY = "app_id";
    private static final String BRANDING_ID_KEY = "branding_id";
    private static final String DEVICE_MODEL_KEY = "device_model";
    private static final String OS_KEY = "os";
    private static final String OS_VERSION_KEY = "os_version";
    private static final String APP_VERSION_KEY = "app_version";
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String SYSTEM_LANG_KEY = "system_lang";
    private static final String SYSTEM_LOCALE_KEY = "system_locale";

    public ActivationRenderValues() {
        initialize();
    }

    /**
     * Entries are added in a fixed order, and LinkedHashMap keeps that order whenever the map is
     * iterated. A null from any helper is stored as a null value under its key; it is not skipped.
     */
    private void initialize() {
        String appId = AppHelper.getAppId();
        String branding = PrireRoApplication.getInstance().getAppBranding();
        String deviceModelName = DeviceHelper.getDeviceModelName();
        String osType = DeviceHelper.getOsType();
        String osVersion = DeviceHelper.getOsVersion();
        String appVersion = AppHelper.getAppVersion();
        String deviceId = AndroidUDID.getUdid();
        String systemLang = DeviceHelper.getSystemDefaultLanguage();
        String systemLocale = DeviceHelper.getSystemDefaultLocale();

        put(APP_ID_KEY, appId);
        put(BRANDING_ID_KEY, branding);
        put(DEVICE_MODEL_KEY, deviceModelName);
        put(OS_KEY, osType);
        put(OS_VERSION_KEY, osVersion);
        put(APP_VERSION_KEY, appVersion);
        put(DEVICE_ID_KEY, deviceId);
        put(SYSTEM_LANG_KEY, systemLang);
        put(SYSTEM_LOCALE_KEY, systemLocale);
    }
}
