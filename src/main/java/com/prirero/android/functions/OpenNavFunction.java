/*
 * Reads a nav doc from the active event's device database and pushes the fragment built for it on
 * top, with the doc's id as the back-stack name.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.models.NavDocument;

/** Opens the nav document "id" of the active event; "doc_id", if given, becomes its doc id. */
public class OpenNavFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment fragment, Activity activity) throws Exception {
        PrireRoApplication app = PrireRoApplication.getInstance();
        NavDocument navDoc = app.getActiveEvent().getDeviceDatabase().get(NavDocument.class, CouchTyper.toString(mParameters.get("id")));
        // Only a present doc_id is applied. The lookup itself always uses "id".
        if (mParameters.get("doc_id") != null)
            navDoc.setDocId(CouchTyper.toString(mParameters.get("doc_id")));
        NavFragment navFragment = NavFragment.createNavFragment(navDoc);
        // The flag is true only for a fullscreen doc on a dual-pane device; e.g. a fullscreen doc
        // on a single-pane device passes false.
        FragmentHelper.addTopFragment(navFragment, navDoc.getId(), app.isDualPanes() && navDoc.isFullscreen(), activity);
    }
}
