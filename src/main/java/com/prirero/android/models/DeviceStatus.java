/*
 * Builds a snapshot of the device, app, battery, network and active event, and stores it as a new
 * document in the active event's device database. updateDeviceStatusDocument does nothing when no
 * event is active. Otherwise it gathers every value inside a SimpleTask's doInBackground and
 * creates the document there; onError logs a warning with the throwable. Two private helpers turn
 * BatteryManager integer codes into the lowercase strings stored in charge_state and
 * plugged_state. Each call makes a fresh DeviceStatus instance, so every run creates a separate
 * document rather than updating an earlier one.
 */
package com.prirero.android.models;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ExternalStorageHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.utils.AndroidUDID;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The JSON-annotated fields form the stored document. device_type and fp_type have fixed defaults
 * that every created status carries, since the updater never changes them.
 */
public class DeviceStatus extends PrireRoDocument {
    private static final long serialVersionUID = -5548696579494224177L;

    protected static final String TAG = DeviceStatus.class.getSimpleName();

    @JsonProperty String activated_pid;
    @JsonProperty String android_gcm_token;
    @JsonProperty String app_build_commit;
    @JsonProperty String app_build_date;
    @JsonProperty String app_bundle;
    @JsonProperty String app_theme;
    @JsonProperty String app_version;
    /**
     * battery defaults to 0 but is always overwritten by the updater with the rounded level.
     */
    @JsonProperty double battery = 0;
    @JsonProperty String charge_state;
    @JsonProperty String currentnodeinstance;
    @JsonProperty String device;
    @JsonProperty String device_id;
    @JsonProperty String device_serial;
    @JsonProperty String device_type = "POD";
    @JsonProperty String eid;
    @JsonProperty long free_disk;
    @JsonProperty long free_mem;
    @JsonProperty public String ip_address;
    @JsonProperty public String platform;
    @JsonProperty String platform_version;
    @JsonProperty String plugged_state;
    @JsonProperty public String system_language;
    @JsonProperty public String system_locale;
    @JsonProperty long timestamp;
    @JsonProperty String wifi_bssid;
    @JsonProperty String wifi_mac_address;
    @JsonProperty String wifi_ssid;
    /**
     * A Boolean rather than a boolean, so it stays null unless the location permission has been
     * requested before (see the check in the updater).
     */
    @JsonProperty Boolean beacons_permission_granted;
    @JsonProperty String event_uuid;
    @JsonProperty String fp_type = "device_status";

    /**
     * Reads the active event once on the calling thread. The task then uses that same event object
     * for its IDs, node URL, activation UUID and target database, even if the active event changes
     * meanwhile.
     */
    public static void updateDeviceStatusDocument() {
        final PrireRoApplication app = PrireRoApplication.getInstance();
        final PrireRoEvent activeEvent = app.getActiveEvent();

        // With no active event there is no database to write to, so no task is started.
        if (activeEvent == null) {
            return;
        }

        new SimpleTask() {

            @Override
            protected void doInBackground() throws IOException {
                ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);

                double battery = app.getBatteryLevel();

                DeviceStatus status = new DeviceStatus();
                status.activated_pid = activeEvent.getPersonId();
                status.app_bundle = app.getPackageName();
                status.app_build_commit = app.getAppCommit();
                status.app_build_date = app.getAppBuildDate();
                status.app_theme = app.getAppBranding();
                status.app_version = AppHelper.getAppVersion();
                status.android_gcm_token = app.getGCMRegistrationToken();
                // This rounds to two decimals, e.g. 0.876 * 100 = 87.6, Math.round gives 88, and
                // 88 / 100.0 = 0.88.
                status.battery = Math.round(battery * 100.0) / 100.0;
                status.charge_state = stringifyBatteryStatus(app.getBatteryStatus());
                status.currentnodeinstance = activeEvent.getNodeUrl();
                status.device = DeviceHelper.getDeviceModelName();
                status.device_id = AndroidUDID.getUdid();
                status.device_serial = Build.SERIAL;
                status.eid = activeEvent.getEventId();
                status.free_mem = memoryInfo.availMem;
                status.free_disk = ExternalStorageHelper.getFreeMemory();
                status.ip_address = NetworkHelper.getIpAddress();
                status.platform = "Android";
                status.platform_version = String.valueOf(Build.VERSION.SDK_INT);
                status.plugged_state = stringifyBatteryPlugged(app.getBatteryPlugged());
                status.system_language = DeviceHelper.getSystemDefaultLanguage();
                status.system_locale = DeviceHelper.getSystemDefaultLocale();
                // Stored in whole seconds, truncating the milliseconds: 1500000000123 ms becomes
                // 1500000000.
                status.timestamp = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
                status.wifi_ssid = NetworkHelper.getWifiSsid();
                // A null value becomes an empty string before the colons are stripped, so the
                // field is never null; e.g. "12:34:56" becomes "123456".
                status.wifi_bssid = Strings.nullToEmpty(NetworkHelper.getWifiBsid()).replace(":", "");
                status.wifi_mac_address = Strings.nullToEmpty(NetworkHelper.getWifiMacAddress()).replace(":", "");
                status.event_uuid = activeEvent.getActivationUuid();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
                boolean locationPermissionRequested = prefs.getBoolean("location_permission_requested", false);
                // The permission result is recorded only after the "location_permission_requested"
                // preference is true; before that the field stays null instead of reporting false.
                if (locationPermissionRequested) {
                    status.beacons_permission_granted = AppHelper.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                }

                PrireRoDatabase db = activeEvent.getDeviceDatabase();
                // Each call creates a new document with create, not update.
                db.create(status);
            }

            @Override
            protected void onError(Throwable t) {
                PrireRoLog.w(TAG, "Failed to update device status", t);
            }
        }.executeForCbl();
    }

    /**
     * CHARGING, DISCHARGING, FULL and NOT_CHARGING map to their own strings; UNKNOWN and any other
     * value fall through to "unknown".
     */
    private static String stringifyBatteryStatus(int batteryStatus) {
        String state;
        switch (batteryStatus) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                state = "charging";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                state = "discharging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                state = "full";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                state = "notcharging";
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
                state = "unknown";
                break;
        }
        return state;
    }

    /**
     * Only AC and USB are named; any other value, including 0 for no power source or the wireless
     * constant, is reported as "unplugged".
     */
    private static String stringifyBatteryPlugged(int batteryPlugged) {
        String state;
        switch (batteryPlugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                state = "ac";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                state = "usb";
                break;
            default:
                state = "unplugged";
                break;
        }
        return state;
    }
}
