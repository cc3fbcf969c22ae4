/*
 * Shows a non-cancelable fingerprint unlock dialog and reports the outcome to the fragment that
 * hosts it. The host must implement LockFingerprintDialogListener, since onCreate casts the parent
 * fragment to it. onCreateView builds a FingerprintUiHelper bound to the layout's icon and hint
 * views. Listening starts in onResume, using the crypto object given through setCryptoObject, and
 * stops in onPause. A recognised finger goes to onFingerprintRecognized; the "use master" button
 * goes through closeDialog to onFingerprintDismissed.
 */
package com.prirero.android.lock;

import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.helpers.FingerprintUiHelper;
import com.prirero.android.helpers.TrHelper;

public class LockFingerprintDialog extends DialogFragment implements FingerprintUiHelper.Callback {

    private static final String TAG = LockFingerprintDialog.class.getSimpleName();

    private FingerprintUiHelper fingerprintUiHelper;
    private TrHelper trHelper = TrHelper.getInstance();
    private FingerprintManager.CryptoObject cryptoObject;

    private LockFingerprintDialogListener lockFingerprintDialogListener;

    public LockFingerprintDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        // The dialog must be shown as a child of a fragment that implements the listener;
        // otherwise this cast throws, or the field is null when there is no parent fragment.
        lockFingerprintDialogListener = (LockFingerprintDialogListener) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(trHelper.find("event_lock.label.unlock_event"));
        // With this off, back presses and outside touches do not dismiss the dialog, so the button
        // here is the shown way out.
        setCancelable(false);

        final View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);
        Button useMasterButton = (Button) view.findViewById(R.id.use_master_button);
        useMasterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        FingerprintManager fingerprintManager = (FingerprintManager)
                getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
        FingerprintUiHelper.FingerprintUiHelperBuilder fingerprintUiHelperBuilder =
                new FingerprintUiHelper.FingerprintUiHelperBuilder(fingerprintManager);
        // The helper drives the icon and hint views and reports back to this dialog through the
        // Callback methods below.
        fingerprintUiHelper = fingerprintUiHelperBuilder.build(
                (ImageView) view.findViewById(R.id.fingerprintIcon),
                (TextView) view.findViewById(R.id.fingerprintHint), this);

        // The layout's no-fingerprint alert is set visible or gone here, once per view creation,
        // from the helper's availability check.
        showNoFingerprintAlertIfNecessary(view);

        return view;
    }

    private void showNoFingerprintAlertIfNecessary(View view) {
        if (!fingerprintUiHelper.isFingerprintAuthAvailable()) {
            view.findViewById(R.id.noFingerprintAlertTextView).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.noFingerprintAlertTextView).setVisibility(View.GONE);
        }
    }

    /**
     * Listening stops before the listener is told, so no authentication result arrives after the
     * dismissal has been reported.
     */
    public void closeDialog() {
        fingerprintUiHelper.stopListening();
        lockFingerprintDialogListener.onFingerprintDismissed();
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The value in cryptoObject is read at every resume, so setCryptoObject has to run before
        // the dialog resumes for it to take effect.
        fingerprintUiHelper.startListening(cryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here pairs with the start in onResume, so the sensor is released whenever the
        // dialog leaves the foreground.
        fingerprintUiHelper.stopListening();
    }

    @Override
    public void onAuthenticated() {
        // This passes the dialog itself to the listener and does not stop listening or dismiss it
        // here.
        lockFingerprintDialogListener.onFingerprintRecognized(this);
    }

    @Override
    public void onError() {
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public interface LockFingerprintDialogListener {
        void onFingerprintRecognized(final LockFingerprintDialog dialog);

        void onFingerprintDismissed();
    }
}
