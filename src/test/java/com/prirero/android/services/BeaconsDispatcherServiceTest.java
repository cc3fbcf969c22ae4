/*
 * Checks that an app script asking for an iBeacon radar without location permission ends with a
 * readable error. Either callback stores its value in one AtomicReference. The test dismisses the
 * explanation dialog, answers the runtime permission request with a denial, and then polls until
 * the reference is set. Finally, stopping the dispatcher service must leave it reported as
 * stopped.
 */
package com.prirero.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.prirero.android.AppTestCase;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.OnScriptExecutedCallBack;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

public class BeaconsDispatcherServiceTest extends AppTestCase {

    @Test
    public void radarReportsARefusedLocationPermission() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        // Filled from whichever callback runs, so the test can poll it from the waitFor below.
        AtomicReference<Object> result = new AtomicReference<>();
        // The script asks for a radar with a name and a UUID and reports String(err) through done
        // as its success result, so the error text arrives in onSuccessResult.
        AsExecutor.getInstance().runScript("function(ctx, params, done) { ctx.device.ibeacons.createRadar('hall', "
                + "'2f234454-cf6d-4a0f-adf2-f4911ba9ffa6', function(err, radar) { done(null, String(err)); }); }", null, "radar",
                new OnScriptExecutedCallBack() {
                    @Override
                    protected void onSuccessResult(Object resultObj) {
                        result.set(resultObj);
                    }

                    @Override
                    protected void onErrorResult(Throwable error) {
                        result.set(error);
                    }
                });
        // The dialog is matched by its title, because other alert dialogs may have been shown
        // before this one.
        waitFor("the permission dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Location needed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Dismissing the explanation leads to a runtime request for coarse location, which is
        // checked through the activity shadow's last requested permission.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 1 with PERMISSION_DENIED for that one permission stands for the user
        // refusing the request.
        mActivity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor("the radar's answer", () -> result.get() != null);
        assertEquals("Location permission denied", String.valueOf(result.get()));

        // stopping the dispatcher that never started (no permission) leaves it stopped
        ServiceManager.getInstance().stopBeaconsDispatcherService();
        assertTrue(ServiceManager.getInstance().isBeaconsDispatcherStopped());
    }
}
