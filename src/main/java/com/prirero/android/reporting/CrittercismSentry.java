/*
 * Fans each reporting call out to Crittercism and to the Sentry data provider. Handled exceptions
 * also go to the application's Android reporter, while the username description goes to Sentry
 * only. The Sentry calls only record data, which the Sentry reporters' builder helpers attach to
 * later events. UserName is the value object whose three ids identify the user in both sinks.
 */
package com.prirero.android.reporting;

import com.crittercism.app.Crittercism;
import com.google.common.base.MoreObjects;
import com.prirero.android.PrireRoApplication;

/**
 * Sends breadcrumbs, handled exceptions and the user to both Crittercism and Sentry. Callable
 * from any thread.
 */
public final class CrittercismSentry {

    private CrittercismSentry() {
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Crittercism.leaveBreadcrumb(breadcrumb);
        SentryDataProvider.getInstance().recordSentryBreadcrumb(breadcrumb);
    }

    /**
     * The three sinks are called in this order, so an exception thrown by an earlier sink skips
     * the later ones.
     */
    public static void logHandledException(Throwable t) {
        Crittercism.logHandledException(t);
        SentryDataProvider.getInstance().recordSentryHandledException(t);
        PrireRoApplication.getInstance().getAndroidReporter().reportHandledException(t);
    }

    public static void setUsername(UserName userName) {
        // Crittercism gets only the toString form, for example "UserName{eid=e1, pid=p1,
        // activation_uuid=u1}", while Sentry receives the whole object.
        Crittercism.setUsername(userName.toString());
        SentryDataProvider.getInstance().setUsername(userName);
    }

    public static void setUserNameDescription(String userNameDescription) {
        SentryDataProvider.getInstance().setUserNameDescription(userNameDescription);
    }

    /**
     * Identifies the activated person: event, person and activation.
     */
    public static class UserName {

        /**
         * Shared placeholder with "none" in every field; none() returns this same instance on each
         * call.
         */
        private static final UserName NONE = new UserName("none", "none", "none");

        private final String eventId;
        private final String personId;
        private final String activationUuid;

        public UserName(String eventId, String personId, String activationUuid) {
            this.eventId = eventId;
            this.personId = personId;
            this.activationUuid = activationUuid;
        }

        public static UserName none() {
            return NONE;
        }

        public String getEventId() {
            return eventId;
        }

        public String getPersonId() {
            return personId;
        }

        public String getActivationUuid() {
            return activationUuid;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("eid", eventId)
                .add("pid", personId)
                .add("activation_uuid", activationUuid)
                .toString();
        }
    }
}
