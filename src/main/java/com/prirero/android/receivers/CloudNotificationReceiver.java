/*
 * Ties the GCM broadcast receiver to the app's messaging service and builds a lazily created
 * intent filter for the retry action, limited to intents carrying the app's package name as a
 * category.
 */
package com.prirero.android.receivers;

import android.content.Context;
import android.content.IntentFilter;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.services.gcm.CloudMessagingService;

public class CloudNotificationReceiver extends GCMBroadcastReceiver {

    protected static final String TAG = CloudNotificationReceiver.class.getSimpleName();
    public static final String GCM_RETRY_FILTER = "com.shockfish.android.gcm.RETRY";

    protected IntentFilter mIntentFilter;
    /**
     * Read once at construction, so the application instance must already exist when the receiver
     * is created.
     */
    protected PrireRoApplication mApp = PrireRoApplication.getInstance();

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return CloudMessagingService.class.getName();
    }

    public IntentFilter getIntentFilter(){
        // Built on first call and then reused, so later calls return the same filter object.
        if(null == mIntentFilter){
            mIntentFilter = new IntentFilter(GCM_RETRY_FILTER);
            mIntentFilter.addCategory(mApp.getPackageName());
        }

        return mIntentFilter;
    }
}
