package com.prirero.android.fragments;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.prirero.android.AppTestCase;

import org.junit.Test;

public class EnumNavFragmentTest extends AppTestCase {

    @Test
    public void enumHomeListsItsEntriesAndATapOpensOne() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        View screen = openNav("nav_home1").getView();
        waitFor("the entries", () -> shows(screen, "Media"));
        assertTrue(shows(screen, "Agenda") && shows(screen, "People"));
        assertTrue(mActivity.isEnumHomeVisible());
        clickRow(screen, 1);
        waitFor("the people list", () -> fragment("nav_persons") != null && fragment("nav_persons").getView() != null
                && shows(fragment("nav_persons").getView(), "Anna Berg"));
    }
}
