/*
 * Collects context attached to every Sentry event through four EventBuilderHelper objects: user
 * identity, recent breadcrumbs with handled exceptions, device tags, and fixed app tags. The eager
 * singleton owns bounded queues of breadcrumbs and handled exceptions. Both are written and read
 * under the instance lock. The breadcrumb helper turns each queue into an extra text field when an
 * event is built.
 */
package com.prirero.android.reporting;

import android.util.Log;

import com.getsentry.raven.event.EventBuilder;
import com.getsentry.raven.event.helper.EventBuilderHelper;
import com.getsentry.raven.event.interfaces.UserInterface;
import com.google.common.collect.EvictingQueue;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.NetworkHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SentryDataProvider {

    /**
     * Day, month, hour and minute only, so entries from different years look alike.
     */
    private static DateTimeFormatter shortFormatter = DateTimeFormat.forPattern("dd.MM HH:mm");

    private static SentryDataProvider instance = new SentryDataProvider();

    private CrittercismSentry.UserName userName = CrittercismSentry.UserName.none();
    private String userNameDescription = "no user name yet";

    /**
     * These limits must stay declared above the queues, since field initializers run in textual
     * order; moved below, the queues would be created with capacity 0 and drop every entry.
     */
    private int maxBreadcrumbsCount = 100;
    private int maxHandledExceptionCount = 7;

    /**
     * Guava's EvictingQueue removes its oldest element when full, so only the latest 100
     * breadcrumbs and 7 handled exceptions are kept.
     */
    private EvictingQueue<BreadCrumbInfo> breadcrumbs = EvictingQueue.create(maxBreadcrumbsCount);
    private EvictingQueue<HandledExceptionInfo> handledExceptions = EvictingQueue.create(maxHandledExceptionCount);

    /**
     * Incremented before use, so numbering starts at 1; with the sharing noted below, a
     * breadcrumb, an exception and another breadcrumb get 1, 2 and 3, leaving gaps in each list.
     */
    private int breadcrumbsCounter = 0;

    private EventBuilderHelper userInfoBuilderHelper;
    private BreadCrumbsBuilderHelper breadCrumbsBuilderHelper;
    private AppInfoBuilderHelper appInfoBuilderHelper;
    private DeviceInfoBuilderHelper deviceInfoBuilderHelper;

    /**
     * The user and breadcrumb helpers keep a reference back to this provider so they read its
     * current state each time an event is built, not a copy taken at construction.
     */
    private SentryDataProvider(){
        userInfoBuilderHelper = new UserInfoBuilderHelper(this);
        breadCrumbsBuilderHelper = new BreadCrumbsBuilderHelper(this);
        appInfoBuilderHelper = new AppInfoBuilderHelper();
        deviceInfoBuilderHelper = new DeviceInfoBuilderHelper();
    }

    public static SentryDataProvider getInstance(){
        return instance;
    }

    /**
     * The counter increment and the queue add share one lock, so each entry gets a unique number
     * and entries enter the queue in number order.
     */
    public void recordSentryBreadcrumb(String breadCrumbMessage) {
        synchronized (this) {
            BreadCrumbInfo newBreadCrumb = new BreadCrumbInfo(breadCrumbMessage, ++breadcrumbsCounter, DateTime.now());
            breadcrumbs.add(newBreadCrumb);
        }
    }

    public void recordSentryHandledException(Throwable t) {
        synchronized (this) {
            // Breadcrumbs and handled exceptions share one sequence counter
            HandledExceptionInfo newHandledException = new HandledExceptionInfo(t, ++breadcrumbsCounter, DateTime.now());
            handledExceptions.add(newHandledException);
        }
    }

    public CrittercismSentry.UserName getUsername() {
        return userName;
    }

    public void setUsername(CrittercismSentry.UserName username) {
        this.userName = username;
    }

    public String getUserNameDescription() {
        return userNameDescription;
    }

    public void setUserNameDescription(String userNameDescription) {
        this.userNameDescription = userNameDescription;
    }

    public EventBuilderHelper getUserInfoBuilderHelper() {
        return userInfoBuilderHelper;
    }

    public BreadCrumbsBuilderHelper getBreadCrumbsBuilderHelper() {
        return breadCrumbsBuilderHelper;
    }

    public DeviceInfoBuilderHelper getDeviceInfoBuilderHelper() {
        return deviceInfoBuilderHelper;
    }

    public AppInfoBuilderHelper getAppInfoBuilderHelper() {
        return appInfoBuilderHelper;
    }

    /**
     * Produces one line per breadcrumb, oldest first, as "12. (dd.MM HH:mm)  message"; empty text
     * when none are recorded.
     */
    protected String getBreadCrumbsAsStringTag(){
        StringBuilder breadCrumbsStringBuilder = new StringBuilder();
        synchronized (this) {
            for (BreadCrumbInfo breadcrumbInfo : breadcrumbs) {
                breadCrumbsStringBuilder
                        .append(breadcrumbInfo.sequentialNumber).append(". ")
                        .append("(").append(shortFormatter.print(breadcrumbInfo.dateTime))
                        .append(")  ")
                        .append(breadcrumbInfo.message).append(System.lineSeparator());
            }
        }
        return breadCrumbsStringBuilder.toString();
    }

    /**
     * Same layout as breadcrumbs but with the full stack trace and a blank line after each entry,
     * so seven entries can make a long field.
     */
    protected String getHandledExceptionsAsStringTag(){
        StringBuilder handledExceptionsStringBuilder = new StringBuilder();
        synchronized (this) {
            for (HandledExceptionInfo handledExceptionInfo : handledExceptions) {
                handledExceptionsStringBuilder
                        .append(handledExceptionInfo.sequentialNumber).append(". ")
                        .append("(").append(shortFormatter.print(handledExceptionInfo.dateTime))
                        .append(")  ")
                        .append(Log.getStackTraceString(handledExceptionInfo.error))
                        .append(System.lineSeparator()).append(System.lineSeparator());
            }
        }
        return handledExceptionsStringBuilder.toString();
    }

    public static class BreadCrumbInfo{
        public final int sequentialNumber;
        public final String message;
        public final DateTime dateTime;

        public BreadCrumbInfo(String message, int sequentialNumber, DateTime dateTime) {
            this.sequentialNumber = sequentialNumber;
            this.message = message;
            this.dateTime = dateTime;
        }
    }

    public static class HandledExceptionInfo{
        public final int sequentialNumber;
        public final Throwable error;
        public final DateTime dateTime;

        public HandledExceptionInfo(Throwable error, int sequentialNumber, DateTime dateTime) {
            this.sequentialNumber = sequentialNumber;
            this.error = error;
            this.dateTime = dateTime;
        }
    }

    /**
     * Sets Sentry's user interface from the current username and description and adds the event
     * and activation identifiers as tags.
     */
    private static class UserInfoBuilderHelper implements EventBuilderHelper {

        SentryDataProvider sentryDataProvider;

        private UserInfoBuilderHelper(SentryDataProvider sentryDataProvider) {
            this.sentryDataProvider = sentryDataProvider;
        }

        @Override
        public void helpBuildingEvent(final EventBuilder eventBuilder) {

            String userNameDescription = sentryDataProvider.getUserNameDescription();
            CrittercismSentry.UserName username = sentryDataProvider.getUsername();

            // The arguments are id, username, IP address and email; the email is passed as an
            // empty string.
            UserInterface userInterface = new UserInterface(username.getPersonId(), userNameDescription, NetworkHelper.getIpAddress(), "");

            eventBuilder.withSentryInterface(userInterface)
                        .withTag("eid", username.getEventId())
                        .withTag("activation_uuid", username.getActivationUuid());
        }
    }

    /**
     * Both texts are built when each event is built, so every event carries the queues as they
     * stand at that moment.
     */
    public static class BreadCrumbsBuilderHelper implements EventBuilderHelper {

        final SentryDataProvider sentryDataProvider;

        private BreadCrumbsBuilderHelper(SentryDataProvider sentryDataProvider) {
            this.sentryDataProvider = sentryDataProvider;
        }

        @Override
        public void helpBuildingEvent(EventBuilder eventBuilder) {
            String breadCrumbsAsString = sentryDataProvider.getBreadCrumbsAsStringTag();
            String handledExceptionsAsString = sentryDataProvider.getHandledExceptionsAsStringTag();

            eventBuilder.withExtra("bread_crumbs", breadCrumbsAsString)
                        .withExtra("handled_exceptions", handledExceptionsAsString);
        }
    }

    /**
     * Adds locale, device model and manufacturer as tags.
     */
    public static class DeviceInfoBuilderHelper implements EventBuilderHelper {

        private DeviceInfoBuilderHelper(){
        }

        @Override
        public void helpBuildingEvent(EventBuilder eventBuilder) {
            eventBuilder.withTag("locale", DeviceHelper.getSystemDefaultLocale())
                        .withTag("device_model", DeviceHelper.getDeviceModelName())
                        .withTag("device_manufacturer", DeviceHelper.getDeviceManufacturer());
        }
    }

    /**
     * Fixed values that are the same for every event: release, platform, app id and branding id.
     */
    public static class AppInfoBuilderHelper implements EventBuilderHelper {

        private AppInfoBuilderHelper() {
        }

        @Override
        public void helpBuildingEvent(EventBuilder eventBuilder) {
            String platform = "android";
            String appId = "com.prirero.frwok16";
            String appModificatorId = "frwok16";

            eventBuilder.withRelease("1.18.2+1")
                    .withTag("platform", platform)
                    .withTag("app_id", appId)
                    .withTag("branding_id", appModificatorId);
        }
    }

}
