/*
 * Handles pushes that carry no json_content, driven by the bundle's "events", "payload" and
 * "notification" strings. It first flushes personal replication unless the service manager sleeps,
 * then broadcasts each event string as a function target. Next it parses the payload and acts only
 * when its eid matches the active event. In that case it may flush all replications and, for type
 * "urls", fetches the notification by pnid in the background. It then shows one notification per
 * fetched result, built from the "notification" JSON merged with that result.
 */
package com.prirero.android.services.gcm.strategies;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NotificationHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.services.NotificationService;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LegacyNotificationStrategy extends NotificationStrategy {

    /**
     * Class-wide ServiceManager reference used for the full flush; handlePushNotification also
     * fetches its own local copy.
     */
    protected static final ServiceManager mSmgr = ServiceManager.getInstance();

    protected final Bundle notificationBundle;

    public LegacyNotificationStrategy(Bundle notificationBundle, Context ctx) {
        super(ctx);

        this.notificationBundle = notificationBundle;
    }


    @Override
    public void handlePushNotification() {
        final ServiceManager serviceManager = ServiceManager.getInstance();

        if (!serviceManager.isSleeping()) {
            serviceManager.flushReplication(ReplStreamType.PERSONAL);
        }

        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

        // "events" may be a JSON list or a plain string: '["a","b"]' yields two entries, while
        // 'a', which fails to parse as a list, is kept whole as one entry.
        String eventString = notificationBundle.getString("events");
        List<String> eventArray = new ArrayList<String>();

        if (eventString != null) {
            try {
                eventArray.addAll((List<String>) mapper.readValue(eventString, List.class));
            } catch (Exception e) {
                if (eventString != null) {
                    eventArray.add(eventString);
                }
            }
        }

        for (String e : eventArray) {
            runEvent(e, ctx);
        }

        String notificationString = notificationBundle.getString("notification");

        try {
            // Any failure from here on, including a missing or malformed payload, lands in the
            // outer catch and is only logged.
            String payloadString = notificationBundle.getString("payload");

            Map<String, Object> payload = mapper.readValue(payloadString, Map.class);

            // parseBoolean is true only for "true" in any case; a missing flushrepl gives false.
            boolean flush = Boolean.parseBoolean((String) payload.get("flushrepl"));
            String type = (String) payload.get("type");
            String eid = (String) payload.get("eid");

            // Falls back to the last event in MeDocument so the eid comparison below has an active
            // event to compare against.
            if (mApp.getActiveEvent() == null) {
                mApp.setActiveEvent(MeDocument.getMeDocument().getLastEvent());
            }

            // Case-insensitive match; pushes for any other event skip both the flush and the
            // fetch.
            if (eid != null && eid.equalsIgnoreCase(mApp.getActiveEvent().getEventId())) {
                if (flush) {
                    mSmgr.flushReplications();
                }

                if (type != null && type.equalsIgnoreCase("urls")) {
                    String id = (String) payload.get("pnid");

                    new NotificationFetcher(){
                        @Override
                        protected void onSuccess(List<Map<String, Object>> results) {

                            for (Map<String, Object> m : results) {

                                try {
                                    // Without a "notification" JSON string nothing is shown, even
                                    // when results were fetched.
                                    if (notificationString != null) {
                                        try {
                                            // Order sets precedence: base notification fields,
                                            // then the translated title, then the fetched map, so
                                            // a "title" in the fetched result replaces the
                                            // translated one.
                                            Map<String, Object> info = mapper.readValue(notificationString, Map.class);
                                            info.put("title", TrHelper.getInstance().find("notifications.new_message.title"));
                                            info.putAll(m);

                                            Notification notification = NotificationService.createNotification(info, LegacyNotificationStrategy.this.ctx);

                                            NotificationHelper.displayNotification(notification, LegacyNotificationStrategy.this.ctx);

                                        } catch (Exception e) {
                                            // Failure on one result is logged and the loop
                                            // continues with the next.
                                            PrireRoLog.e(NotificationStrategy.TAG, "Unable to create notification", e);
                                        }
                                    }
                                } catch (Exception e) {
                                    PrireRoLog.w(NotificationStrategy.TAG, "Unable to execute urls from notification", e);
                                }
                            }
                        }
                    }.execute(id);
                }
            }
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Unable to read payload data! ::: " + notificationBundle.getSerializable("payload"), e);
        }
    }


    /**
     * Renders the event string as a Mustache template and sends the result as the "target" extra
     * in a local broadcast; a rendering failure is logged and the broadcast is skipped.
     */
    protected void runEvent(String event, Context ctx) {
        RenderValues rm = new RenderValues();

        try {
            Intent intent = new Intent("com.prirero.android.EXECUTE_PRIRERO_FUNCTION");
            intent.putExtra("target", MustacheHelper.execute(event, rm));

            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to execute target!", e);
        }
    }


    /**
     * Fetches each id in turn and parses each response body as a JSON map; subclasses supply
     * onSuccess to consume the list.
     */
    public abstract class NotificationFetcher extends AsyncTask<String, Void, List<Map<String, Object>>> {
        @Override
        protected List<Map<String, Object>> doInBackground(String... ids) throws Exception {
            ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
            List<Map<String, Object>> results = new ArrayList<>();


            for (String id : ids) {
                try {
                    RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(PrireRoApi.getNotificationUrl(id), null);

                    Response response = remoteUrlLoader.get();

                    InputStream responseStream = response.body().byteStream();

                    // Reads the body stream directly as JSON; a failed request or parse drops only
                    // this id, so results can be shorter than ids.
                    Map<String, Object> result = mapper.readValue(responseStream, Map.class);

                    results.add(result);

                } catch (Exception e) {
                    PrireRoLog.e(NotificationStrategy.TAG, "Failed to get response for PN id: " + id, e);
                }
            }

            return results;
        }

        @Override
        protected abstract void onSuccess(List<Map<String, Object>> results);
    }
}
