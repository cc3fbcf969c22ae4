/*
 * Drives the slides screen with PDF rendering shadowed. Its single page becomes long-clickable
 * once annotations load, and a long click opens a dialog whose text is saved as one annotation in
 * the device database. The annotation shows again after the screen is closed and reopened, and the
 * share menu starts an activity whose wrapped intent sends the PDF.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

@Config(shadows = ShadowPdfProcessor.class)
public class DocumentNavFragmentTest extends AppTestCase {

    @Test
    public void slidesShowTheirPagesKeepAnnotationsAndAreShared() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        ViewPager pager = (ViewPager) openNav("nav_slides").getView().findViewById(R.id.document_pager);
        // The adapter, its one page and the page's inner view must all exist before the long
        // click, hence the chain of checks.
        waitFor("the page with its annotations", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1
                && pager.getChildCount() == 1 && page(pager).isLongClickable());

        page(pager).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("Ask about the roadmap");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Counts the entries of the annotations list stored under ann_s_keynote; the one expected
        // is the text just saved.
        waitFor("the saved annotation", () -> ((List<?>) PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase()
                .get(Map.class, "ann_s_keynote").get("annotations")).size() == 1);

        mActivity.onBackPressed();
        ViewPager reopened = (ViewPager) openNav("nav_slides").getView().findViewById(R.id.document_pager);
        waitFor("the annotation shown again", () -> reopened.getChildCount() == 1 && shows(reopened, "Ask about the roadmap"));

        mActivity.getMainToolbar().getMenu().performIdentifierAction(R.id.menu_share_pdf, 0);
        waitFor("the share intent", () -> shadowOf(mActivity).peekNextStartedActivity() != null);
        // The started intent wraps the send intent in EXTRA_INTENT, and that inner intent carries
        // the action, type and stream.
        Intent send = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The stream URI ends with the file name URL-encoded, the space written as %20.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("Keynote%20slides.pdf"));
    }

    /**
     * Goes three levels into the pager's first child to reach the page view. A change in the page
     * layout's nesting makes this throw a ClassCastException or a NullPointerException.
     */
    private static View page(ViewPager pager) {
        return ((ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * EditText found, or null when the tree has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
