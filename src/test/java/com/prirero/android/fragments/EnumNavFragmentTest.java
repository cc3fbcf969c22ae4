/*
 * Checks the enum home screen: it lists its entries, and tapping its second row opens the people
 * list. It also checks that when a list of row documents is read, a row that fails to map becomes
 * null while the following row maps normally.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.AppTestCase;
import com.prirero.android.models.SpotManRowNavDocument;
import com.prirero.android.utils.ObjectMapperFactory;

import org.junit.Test;

import java.util.List;

public class EnumNavFragmentTest extends AppTestCase {

    @Test
    public void enumHomeListsItsEntriesAndATapOpensOne() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        View screen = openNav("nav_home1").getView();
        waitFor("the entries", () -> shows(screen, "Media"));
        assertTrue(shows(screen, "Agenda") && shows(screen, "People"));
        assertTrue(mActivity.isEnumHomeVisible());
        // Index 1 is the second row, the one expected to open the people screen.
        clickRow(screen, 1);
        waitFor("the people list", () -> fragment("nav_persons") != null && fragment("nav_persons").getView() != null
                && shows(fragment("nav_persons").getView(), "Anna Berg"));

        // a broken entry row leaves the next one whole
        List<SpotManRowNavDocument> rows = ObjectMapperFactory.getObjectMapper().readValue(
                "[{\"_id\": \"nav_a\", \"title\": [\"A\"], \"searchable\": true}, {\"_id\": \"nav_b\", \"title\": \"B\"}]",
                new TypeReference<List<SpotManRowNavDocument>>() {});
        assertEquals(2, rows.size());
        // The first row's title is an array where the second row has a string; that row reads as
        // null instead of failing the whole list.
        assertNull(rows.get(0));
        assertEquals("B", rows.get(1).getTitle());
    }
}
