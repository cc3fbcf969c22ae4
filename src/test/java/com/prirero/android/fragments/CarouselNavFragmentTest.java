/*
 * Checks the gallery carousel. After sync its pager holds two slides, the first shows one caption,
 * and paging to the second shows another and updates the fragment's stored position.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.prirero.android.AppTestCase;
import com.prirero.android.R;

import org.junit.Test;

public class CarouselNavFragmentTest extends AppTestCase {

    @Test
    public void gallerySlidesAreShownAndPaged() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        View screen = openNav("nav_carousel").getView();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        waitFor("the slides", () -> pager.getAdapter().getCount() == 2);
        assertTrue(shows(pager, "Hall A"));
        pager.setCurrentItem(1);
        // Lets the page change settle before the second slide's text and mPagerPosition are read.
        idle();
        assertTrue(shows(pager, "Keynote"));
        assertEquals(1, ((CarouselNavFragment) fragment("nav_carousel")).mPagerPosition);
    }
}
