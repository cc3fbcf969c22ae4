/*
 * Returns a random UUID made on the first call and saved in the app's private "boot" preferences,
 * so later calls and later runs get the same id; a static field caches it after the first read.
 */
package com.prirero.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.prirero.android.metadata.PreferenceKeys;

import java.util.UUID;

/**
 * Per-installation device id, made once and kept in the "boot" preferences.
 */
public final class AndroidUDID {
    private static String sUdid;

    private AndroidUDID() { }

    /**
     * Synchronized so two first calls cannot each generate and store a different id.
     */
    public static synchronized String getUdid() {
        if (sUdid == null) {
            SharedPreferences prefs = PrireRoApplication.getInstance().getSharedPreferences(
                    PreferenceKeys.Boot.FILE_NAME, Context.MODE_PRIVATE);
            sUdid = prefs.getString(PreferenceKeys.Boot.INSTALLATION_ID, null);
            if (sUdid == null) {
                sUdid = UUID.randomUUID().toString();
                prefs.edit().putString(PreferenceKeys.Boot.INSTALLATION_ID, sUdid).commit();
            }
        }
        return sUdid;
    }
}
