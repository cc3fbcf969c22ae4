/*
 * Collects app build and device facts into a map for issue reports, pulling values from the
 * application, AppHelper, DeviceHelper and NetworkHelper.
 */
package com.prirero.android.helpers;

import android.os.Build;

import com.prirero.android.PrireRoApplication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * App and device facts attached to issue reports
 */
public class StatusHelper {

    public static Map<String, Object> getAppInfoAndDeviceStatus() {
        PrireRoApplication app = PrireRoApplication.getInstance();
        // LinkedHashMap keeps insertion order, so a report lists the keys in the order they are
        // put here.
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("app_bundle", app.getPackageName());
        status.put("app_version", AppHelper.getAppVersion());
        status.put("app_build_commit", app.getAppCommit());
        status.put("app_build_date", app.getAppBuildDate());
        status.put("app_theme", app.getAppBranding());
        status.put("device", DeviceHelper.getDeviceModelName());
        status.put("device_manufacturer", DeviceHelper.getDeviceManufacturer());
        status.put("platform", DeviceHelper.getOsType());
        // This is the API level as text, for example "29", while os_version comes from
        // DeviceHelper.
        status.put("platform_version", String.valueOf(Build.VERSION.SDK_INT));
        status.put("os_version", DeviceHelper.getOsVersion());
        status.put("ip_address", NetworkHelper.getIpAddress());
        status.put("online", NetworkHelper.isOnline());
        status.put("wifi_ssid", NetworkHelper.getWifiSsid());
        status.put("system_language", DeviceHelper.getSystemDefaultLanguage());
        status.put("system_locale", DeviceHelper.getSystemDefaultLocale());
        return status;
    }
}
