package com.prirero.android.reporting.reporter;

import com.getsentry.raven.Raven;
import com.getsentry.raven.RavenFactory;
import com.getsentry.raven.dsn.Dsn;
import com.getsentry.raven.event.EventBuilder;
import com.getsentry.raven.event.helper.EventBuilderHelper;
import com.prirero.android.reporting.SentryDataProvider;
import com.prirero.android.reporting.utils.SentryDataSchema;

import org.mozilla.javascript.Context;

/**
 * Base of the Sentry reporters: each has its own Raven with the common helpers. Without a DSN,
 * events go to a no-op connection and reporting counts as disabled.
 */
public abstract class SentryReporter {

    protected final Raven raven;

    private final boolean reportingEnabled;

    /**
     * Tells whether the reporting thread runs JavaScript.
     */
    protected final EventBuilderHelper jsThreadInfoBuilderHelper = new EventBuilderHelper() {
        @Override
        public void helpBuildingEvent(EventBuilder eventBuilder) {
            // Context.getCurrentContext is per thread, so this describes the thread building the
            // event, not the thread that raised the error.
            eventBuilder.withExtra(SentryDataSchema.Extra.AppScripts.THREAD_HAS_JS_CONTEXT, Context.getCurrentContext() != null)
                        .withExtra(SentryDataSchema.Extra.AppScripts.THREAD_NAME, Thread.currentThread().getName());
        }
    };

    protected SentryReporter(String dsn) {
        // A null DSN and an empty one both disable reporting.
        reportingEnabled = dsn != null && !dsn.isEmpty();
        // A Raven is built even when reporting is disabled, so raven is never null and subclasses
        // need no null checks; they ask isReportingEnabled instead.
        raven = RavenFactory.ravenInstance(reportingEnabled ? dsn : Dsn.DEFAULT_DSN);

        // All reporters take their helpers from the one SentryDataProvider, so user, breadcrumbs,
        // device and app info match across reporters.
        SentryDataProvider dataProvider = SentryDataProvider.getInstance();
        raven.addBuilderHelper(dataProvider.getUserInfoBuilderHelper());
        raven.addBuilderHelper(dataProvider.getBreadCrumbsBuilderHelper());
        raven.addBuilderHelper(dataProvider.getDeviceInfoBuilderHelper());
        raven.addBuilderHelper(dataProvider.getAppInfoBuilderHelper());
    }

    protected boolean isReportingEnabled() {
        return reportingEnabled;
    }
}
