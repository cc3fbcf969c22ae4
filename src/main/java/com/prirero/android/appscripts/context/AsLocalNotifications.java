package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.OnScriptExecutedCallBack;
import com.prirero.android.appscripts.UiThreader;
import com.prirero.android.listeners.NotificationServiceCallBack;

import java.util.Map;

import org.mozilla.javascript.annotations.JSFunction;

/**
 * Local notifications through the notification service. A notification is an object such as
 * {title, subtitle, notify_date (epoch seconds), urls, sound, vibrate, led, status}; the work runs
 * on the main thread once the service is bound.
 */
public class AsLocalNotifications extends AsScriptableObject {

    private static final long serialVersionUID = -4409215781658730964L;

    /**
     * Schedules the notification for its notify_date; status "processed" shows it now and
     * "cancelled" drops it.
     */
    @JSFunction
    public void schedule(Object notification) {
        // Converted on the script's thread before posting. A string or number throws
        // ClassCastException here, in the script; null or undefined becomes null.
        final Map<String, Object> info = (Map<String, Object>) OnScriptExecutedCallBack.toJava(notification);
        onService(new NotificationServiceCallBack() {
            @Override
            public void onServiceConnected() {
                mSmgr.getNotificationService().processNotification(info);
            }
        });
    }

    /**
     * Shows the notification now; a later show with the same id replaces it.
     */
    @JSFunction
    public void show(final int id, Object notification) {
        final Map<String, Object> info = (Map<String, Object>) OnScriptExecutedCallBack.toJava(notification);
        onService(new NotificationServiceCallBack() {
            @Override
            public void onServiceConnected() {
                // The id is what lets a later show with the same id replace this notification.
                mSmgr.getNotificationService().displayNotification(id, info);
            }
        });
    }

    /**
     * Loads the event's local notifications again and schedules them in place of those scheduled.
     */
    @JSFunction
    public void reload() {
        onService(new NotificationServiceCallBack() {
            @Override
            public void onServiceConnected() {
                mSmgr.getNotificationService().reloadLocalNotifications();
            }
        });
    }

    /**
     * All work reaches the notification service only through a connected callback, which is
     * registered on the main thread.
     */
    private void onService(final NotificationServiceCallBack callBack) {
        UiThreader.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSmgr.addServiceConnectedCallBack(callBack);
            }
        });
    }
}
