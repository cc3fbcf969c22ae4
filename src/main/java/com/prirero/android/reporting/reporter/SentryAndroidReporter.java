/*
 * Sends Throwables to Sentry through the inherited raven client, and each path is gated by
 * isReportingEnabled(). The two handled-exception methods build the event by hand at INFO or
 * WARNING level and run raven's builder helpers before sending. reportAppCrash hands the Throwable
 * straight to raven.sendException.
 */
package com.prirero.android.reporting.reporter;

import com.getsentry.raven.event.Event;
import com.getsentry.raven.event.EventBuilder;
import com.getsentry.raven.event.interfaces.ExceptionInterface;

public class SentryAndroidReporter extends SentryReporter {

    public SentryAndroidReporter(String dsn) {
        super(dsn);
    }

    /**
     * Reports handled exceptions that should not result in app crashing / exits.
     */
    public void reportJsRelatedException(Throwable t) {
        if (isReportingEnabled()) {
            EventBuilder eventBuilder = new EventBuilder()
                    .withSentryInterface(new ExceptionInterface(t))
                    .withLevel(Event.Level.INFO);

            // we should probably give the conch to app-scripts-reporter method
            jsThreadInfoBuilderHelper.helpBuildingEvent(eventBuilder);

            // Runs raven's registered builder helpers on the same builder just before build, so
            // their data is added on top of whatever jsThreadInfoBuilderHelper put in.
            raven.runBuilderHelpers(eventBuilder);
            raven.sendEvent(eventBuilder.build());
        }
    }

    public void reportHandledException(Throwable t) {
        if (isReportingEnabled()) {
            EventBuilder eventBuilder = new EventBuilder()
                    .withSentryInterface(new ExceptionInterface(t))
                    .withLevel(Event.Level.WARNING);

            // Unlike the JS path, no thread-info helper is applied here, only raven's registered
            // helpers.
            raven.runBuilderHelpers(eventBuilder);
            raven.sendEvent(eventBuilder.build());
        }
    }

    // DO NOT use this directly!
    public void reportAppCrash(Throwable t) {
        if (isReportingEnabled()) {
            raven.sendException(t);
        }
    }

}
