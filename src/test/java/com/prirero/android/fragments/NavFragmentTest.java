/*
 * Checks which view gets a touch in the middle of the window. With a nav open over the home, the
 * touch lands inside the nav. After backing out of the nav and the screen under it, the touch
 * lands inside the home. tapMiddle finds the view that took the touch by following the ViewGroup
 * touch-target chain, and isWithin walks up the parents to test whether that view sits inside a
 * screen.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.AppTestCase;

import org.junit.Test;

import java.lang.reflect.Field;

public class NavFragmentTest extends AppTestCase {

    @Test
    public void anOpenedNavTakesTheTouchesOverTheHome() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        // The first back press dismisses nav_welcome, and the wait confirms it is gone before the
        // nav is opened.
        mActivity.onBackPressed();
        waitFor("the welcome screen to close", () -> fragment("nav_welcome") == null);
        View nav = openNav("nav_persons").getView();
        assertTrue("a tap reached the home", isWithin(tapMiddle(), nav));

        // closing it and the start screen below it shows the home again
        mActivity.onBackPressed();
        waitFor("the start screen again", () -> fragment("nav_persons") == null);
        mActivity.onBackPressed();
        waitFor("the home again", () -> fragment("nav_agenda") == null);
        assertTrue("a tap missed the home", isWithin(tapMiddle(), fragment("home").getView()));
    }

    /** Puts a finger down at the middle of the window and answers the view that took it. */
    private View tapMiddle() throws Exception {
        View v = mActivity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        // mFirstTouchTarget is a private ViewGroup field that heads the list of children that took
        // the down event. Its child field names the view, so each step descends one level until a
        // view with no target is reached.
        Field first = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
        first.setAccessible(true);
        View root = v;
        while (v instanceof ViewGroup && first.get(v) != null) {
            Object target = first.get(v);
            Field child = target.getClass().getDeclaredField("child");
            child.setAccessible(true);
            v = (View) child.get(target);
        }
        // Cancelling through the root ends the gesture, so the next tap starts fresh.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) System.out.println("TARGET " + p + " " + ((View) p).getBackground());
        return v;
    }

    private static boolean isWithin(View view, View screen) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v == screen) return true;
        }
        return false;
    }
}
