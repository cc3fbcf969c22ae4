/*
 * Scanner for the login screen. The constructor sets the parent's activation flag. Each scanned
 * text is parsed as a URI and checked first for an activation code, then for an invitation token
 * together with an email. A match goes to the abstract hooks, and a text with neither is ignored.
 * onFragmentDestroy runs before the parent's teardown.
 */
package com.prirero.android.fragments;

import android.content.Intent;
import android.net.Uri;

import com.prirero.android.PrireRoActivity;

/**
 * QR scanner of the login screen: a scanned activation link (scheme://act?CODE) or invitation link
 * (scheme://invite?invitationToken=T&email=E) is handed to the hooks instead of nav events.
 */
public abstract class ActivateScanFragment extends ScanNavFragment {

    public ActivateScanFragment() {
        mActivationScanFragment = true;
    }

    public abstract void onActivationCodeScanned(String actcode);

    public abstract void onInvitationEmailScanned(String token, String email);

    public abstract void onFragmentDestroy();

    @Override
    protected void runScanEvents(String resultStr) {
        // Trimmed so that whitespace around the scanned text doesn't become part of the parsed
        // URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resultStr.trim()));
        String actcode = PrireRoActivity.getActCodeFromIntent(intent);
        // The activation code takes precedence. When one is found, invitation fields are never
        // checked.
        if (actcode != null) {
            onActivationCodeScanned(actcode);
            return;
        }
        String token = PrireRoActivity.getInvitationTokenFromIntent(intent);
        String email = PrireRoActivity.getEmailFromIntent(intent);
        // Both values are required. A link with only a token or only an email is dropped.
        if (token != null && email != null) {
            onInvitationEmailScanned(token, email);
        }
    }

    @Override
    public void onDestroy() {
        onFragmentDestroy();
        super.onDestroy();
    }
}
