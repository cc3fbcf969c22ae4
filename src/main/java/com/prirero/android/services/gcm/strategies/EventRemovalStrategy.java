/*
 * Handles an event-removal push: reads the event and person ids and the optional post-removal
 * message, logs the request, then looks the event up off the main thread. A found event is handed
 * to RemoveEventAndClearUiTask, and only after that task succeeds is the user told, as a dialog or
 * as a system notification. A lookup that returns no event makes Verify throw in the background
 * step, so no removal is attempted.
 */
package com.prirero.android.services.gcm.strategies;

import android.content.Context;

import com.google.common.base.Verify;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.dialogs.SimpleDialog;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.NotificationHelper;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.services.gcm.content.EventRemovalContent;
import com.prirero.android.services.gcm.content.MessageInfo;
import com.prirero.android.services.gcm.content.NotificationContent;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.tasks.RemoveEventTask;
import com.prirero.android.utils.PrireRoLog;

public class EventRemovalStrategy extends TypedNotificationStrategy<EventRemovalContent.EventRemovalData> {


    /**
     * Protected because instances come from NotificationStrategy.from, which casts the parsed
     * content to EventRemovalContent first.
     */
    protected EventRemovalStrategy(EventRemovalContent notificationContent, Context ctx) {
        super(notificationContent, ctx);
    }

    @Override
    public void handlePushNotification() {

        NotificationContent<EventRemovalContent.EventRemovalData> content = getNotificationContent();

        final String eventId = content.getEventId();
        final String personId = content.getPersonId();
        // The message may be absent; that case is handled after removal by logging instead of
        // showing anything.
        final MessageInfo postRemovalMessage = content.getData().getPostRemovalMessage();

        String eventRemovalRequest = "Requested event to remove: " + eventId + " / " + personId;
        PrireRoLog.i(TAG, eventRemovalRequest);

        // Records the ids as a crash-reporting breadcrumb so a later failure in the removal tasks
        // can be traced to this push.
        CrittercismSentry.leaveBreadcrumb(eventRemovalRequest);

        new AsyncTask<Void, Void, PrireRoEvent>() {


            @Override
            protected PrireRoEvent doInBackground(Void... none) throws LocalDbTask.LocalDbException {
                MeDocument meDocument = MeDocument.getMeDocument();
                PrireRoEvent eventToRemove = meDocument.getEvent(eventId, personId);

                // Throws VerifyException when MeDocument has no event for the eid/pid pair, ending
                // the background step before any removal starts.
                Verify.verifyNotNull(eventToRemove, "No event found for given eid/pid: "
                    + eventId + "/" + personId);

                return eventToRemove;
            }

            @Override
            protected void onSuccess(final PrireRoEvent eventToRemove) {

                RemoveEventTask.RemoveEventAndClearUiTask removeEventAndClearUiTask = new RemoveEventTask.RemoveEventAndClearUiTask() {
                    @Override
                    protected void onSuccess(Boolean removingActiveEvent) {
                        // The base onSuccess runs first so removal and UI clearing finish before
                        // the user sees the message.
                        super.onSuccess(removingActiveEvent);

                        if (postRemovalMessage != null) {
                            String title = postRemovalMessage.getTitle();
                            String body = postRemovalMessage.getBody();

                            // A dialog is only possible while the app is visible and the removed
                            // event was the active one; e.g. removing a background event while the
                            // app is open still goes to the notification tray.
                            if (removingActiveEvent && AppHelper.isVisible()) {
                                new SimpleDialog().showSelf(title, body);

                            } else {
                                NotificationHelper.displayNotification(NotificationHelper.Priority.HIGH,
                                    title, body,
                                    EventRemovalStrategy.this.ctx);
                            }

                        } else {
                            // Removal already succeeded at this point, so only the feedback is
                            // skipped.
                            PrireRoLog.e(TAG, eventToRemove.getEventId() + " event was removed, but message data is missing -> no UI feedback");
                        }

                    }
                };

                // Executed from onSuccess, so it starts only after the event was found.
                removeEventAndClearUiTask.safelyExecute(eventToRemove);
            }

            @Override
            protected void onError(Throwable t) {
                PrireRoLog.e(NotificationStrategy.TAG, "Unable to get event for removal", t);
            }
        }.execute();
    }

}
