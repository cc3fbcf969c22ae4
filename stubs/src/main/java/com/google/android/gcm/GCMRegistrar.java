// Stands in for the GCM client library (gcm.jar): registration with the push service.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** The registration id is stored when the push service's registration intent arrives. */
public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Every device takes pushes through this stand-in. */
    public static void checkDevice(Context context) {
    }

    public static String getRegistrationId(Context context) {
        // This stub makes no app-version check, where gcm.jar returns an empty id once the app's
        // version has changed since registering.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** Asks the push service for an id; it answers with a registration intent to the app's receiver. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    static String clearRegistrationId(Context context) {
        String oldRegId = getRegistrationId(context);
        setRegistrationId(context, "");
        return oldRegId;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
