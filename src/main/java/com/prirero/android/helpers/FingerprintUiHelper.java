/*
 * Drives one fingerprint authentication and mirrors its state on an icon and a hint TextView.
 * startListening creates a fresh CancellationSignal and registers this object as the
 * authentication callback. The framework callbacks then colour the icon and hint, and later report
 * to the client Callback. Error colours revert through resetHint, which restores the hint text and
 * colour captured at construction. stopListening marks the cancel as self-made, so the error
 * callback it can produce is ignored.
 */
package com.prirero.android.helpers;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Runs a fingerprint authentication and shows its progress on an icon and a hint text
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {
    /**
     * Both delays are in milliseconds. ERROR_TIMEOUT_MILLIS is how long an error stays shown
     * before the hint resets and onError is reported; SUCCESS_DELAY_MILLIS is how long the success
     * colour shows before onAuthenticated.
     */
    protected static final long ERROR_TIMEOUT_MILLIS = 1600;
    protected static final long SUCCESS_DELAY_MILLIS = 1300;
    protected static final int ERROR_COLOR = Color.parseColor("#F4511E");
    protected static final int SUCCESS_COLOR = Color.parseColor("#009688");

    protected final FingerprintManager mFingerprintManager;
    protected final ImageView mIcon;
    protected final TextView mHint;
    protected final Callback mCallback;
    protected final CharSequence mInitialHint;
    protected final int mInitialHintColor;
    protected CancellationSignal mCancellationSignal;
    /**
     * Set before cancelling, so that the cancellation error reaching onAuthenticationError neither
     * shows an error nor calls Callback.onError.
     */
    protected boolean mSelfCancelled;

    public interface Callback {
        void onAuthenticated();

        void onError();
    }

    public static class FingerprintUiHelperBuilder {
        protected final FingerprintManager mFingerprintManager;

        public FingerprintUiHelperBuilder(FingerprintManager fingerprintManager) {
            mFingerprintManager = fingerprintManager;
        }

        public FingerprintUiHelper build(ImageView icon, TextView hint, Callback callback) {
            return new FingerprintUiHelper(mFingerprintManager, icon, hint, callback);
        }
    }

    protected FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView hint, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mHint = hint;
        mCallback = callback;
        // Captured once, so resetHint can restore the original hint after any number of errors.
        mInitialHint = hint.getText();
        mInitialHintColor = hint.getCurrentTextColor();
    }

    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * cryptoObject may be null
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Returns silently when there is no manager, no hardware or no enrolled fingerprint.
        // Callers must check isFingerprintAuthAvailable to know whether listening started.
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        // A new signal is needed for every run, since a cancelled CancellationSignal cannot be
        // reused. The null Handler passed to authenticate means callbacks arrive on the main
        // thread.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
        // Clears any error colour left over from a previous run.
        resetHint.run();
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            // Nulling the signal makes a second stopListening a no-op.
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!mSelfCancelled) {
            showError(errString);
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError();
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help messages are shown and reset like errors, but no Callback method is called.
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(TrHelper.getInstance().find("event_lock.error.fingerprint_not_recognized"));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Cancels a pending reset so it cannot overwrite the success colour. The hint text stays
        // as it was, and only its colour changes.
        mHint.removeCallbacks(resetHint);
        mIcon.setColorFilter(SUCCESS_COLOR);
        mHint.setTextColor(SUCCESS_COLOR);
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onAuthenticated();
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    protected void showError(CharSequence error) {
        mIcon.setColorFilter(ERROR_COLOR);
        mHint.setText(error);
        mHint.setTextColor(ERROR_COLOR);
        // Removing the pending reset first restarts the timeout. With repeated errors, the hint
        // resets ERROR_TIMEOUT_MILLIS after the last one.
        mHint.removeCallbacks(resetHint);
        mHint.postDelayed(resetHint, ERROR_TIMEOUT_MILLIS);
    }

    /**
     * It is posted on mHint and removed by identity, so it must stay this single final instance.
     */
    protected final Runnable resetHint = new Runnable() {
        @Override
        public void run() {
            mIcon.clearColorFilter();
            mHint.setText(mInitialHint);
            mHint.setTextColor(mInitialHintColor);
        }
    };
}
