/*
 * Leaves a breadcrumb in both Crittercism and Sentry for each screen opened or closed. For screen
 * "Agenda", the breadcrumb reads "opened screen Agenda".
 */
package com.prirero.android.reporting.utils;

import com.prirero.android.reporting.CrittercismSentry;

public final class CrittercismUtils {

    private CrittercismUtils() {
    }

    public static void leaveOpenScreenBreadcrumb(String screen) {
        CrittercismSentry.leaveBreadcrumb("opened screen " + screen);
    }

    public static void leaveCloseScreenBreadcrumb(String screen) {
        CrittercismSentry.leaveBreadcrumb("closed screen " + screen);
    }
}
