/*
 * Opens the mail nav and waits until the screen shows one message subject, then checks that two
 * more message texts are shown as well.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.prirero.android.AppTestCase;

import org.junit.Test;

public class MailNavFragmentTest extends AppTestCase {

    @Test
    public void mailboxShowsTheMessages() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        View screen = openNav("nav_mail").getView();
        waitFor("the mail", () -> shows(screen, "Speaker dinner"));
        assertTrue(shows(screen, "Dinner is at 19:00") && shows(screen, "See you at the keynote?"));
    }
}
