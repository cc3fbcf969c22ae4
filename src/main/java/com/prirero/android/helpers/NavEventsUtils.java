package com.prirero.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.RenderValues;

import java.util.List;

/**
 * Runs function URLs (e.g. prirero://nav?{"id":"nav_home"}) from any thread: each URL is rendered
 * with the values, then handed to the activity, which runs it on the UI thread against the
 * visible nav fragment.
 */
public class NavEventsUtils {
    protected static final String TAG = NavEventsUtils.class.getSimpleName();

    public static void runActions(List<String> urls) {
        if (urls != null) {
            for (String url : urls) {
                // Each URL gets fresh, empty values, so its variables render as "".
                runAction(url, new RenderValues());
            }
        }
    }

    public static void runAction(String url, RenderValues values) {
        run(url, values, PrireRoApplication.getInstance());
    }

    /**
     * Runs the click events of a row
     */
    public static void runEvents(List<NavEvent> events, RenderValues values, Context context) {
        if (events != null) {
            for (NavEvent event : events) {
                // Only Click events run. Null entries and other types are skipped.
                if (event != null && event.getType() == NavEvent.NavEventType.Click) {
                    run(event.getTarget(), values, context);
                }
            }
        }
    }

    protected static void run(String url, RenderValues values, Context context) {
        try {
            // Sent as a local broadcast, so only receivers in this process get it, and it can be
            // sent from any thread.
            Intent intent = new Intent(PrireRoActivity.EXECUTE_PRIRERO_FUNCTION);
            intent.putExtra("target", MustacheHelper.execute(url, values));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to execute target " + url, e);
        }
    }
}
