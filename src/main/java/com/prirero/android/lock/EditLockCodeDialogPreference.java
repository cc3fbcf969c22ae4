/*
 * A settings dialog for changing the lock code. It binds three inputs (old code, new code,
 * confirmation) and sets the new-code keyboards from the AsLock lock type. After each edit it
 * re-runs AsLock.isAllChangePasswordCriteriaMet, which reports problems back through
 * setErrorMessage and cleanErrorMessage by field index. OK stays disabled until that check passes,
 * and a positive close stores the new code through AsLock.replaceOldPassword. shouldBeDisplayed
 * lets callers hide the preference when the active event has no stored lock code.
 */
package com.prirero.android.lock;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.ui.views.LockUIView;

/**
 * Manages edit lock code dialog box on application settings and ui validations
 */
public class EditLockCodeDialogPreference extends DialogPreference implements LockUIView {

    private TextInputLayout oldPasswordTextInputLayout;
    private TextInputLayout newPasswordTextInputLayout;
    private TextInputLayout newPasswordConfirmTextInputLayout;
    private TextInputEditText oldPasswordTextInputEditText;
    private TextInputEditText newPasswordTextInputEditText;
    private TextInputEditText newPasswordConfirmTextInputEditText;
    private TextWatcher editTextTextWatcher;
    private TextView editLockSubtitleTextView;
    private AsLock asLock;
    private View view;

    public EditLockCodeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.edit_lock_code_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        // Each preference builds its own AsLock. Its constructor reads the event_lock settings, so
        // lock type and minimum length come from there, and it also writes the enabled flag onto
        // the active event. When event_lock is absent, both values keep their default of 0: the
        // fields get a numeric keyboard and any non-empty code passes the length check.
        asLock = new AsLock();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The root view is kept so onDialogClosed can pass it on as the anchor for the
        // confirmation Snackbar shown when the code is saved.
        this.view = view;
        oldPasswordTextInputLayout = (TextInputLayout) view.findViewById(R.id.oldPasswordTextInputLayout);
        newPasswordTextInputLayout = (TextInputLayout) view.findViewById(R.id.newPasswordTextInputLayout);
        newPasswordConfirmTextInputLayout = (TextInputLayout) view.findViewById(R.id.newPasswordConfirmTextInputLayout);
        oldPasswordTextInputEditText = (TextInputEditText) view.findViewById(R.id.oldPasswordTextInputEditText);
        newPasswordTextInputEditText = (TextInputEditText) view.findViewById(R.id.newPasswordTextInputEditText);
        newPasswordConfirmTextInputEditText = (TextInputEditText) view.findViewById(R.id.newPasswordConfirmTextInputEditText);
        editLockSubtitleTextView = (TextView) view.findViewById(R.id.event_lock_subtitle);

        // Input types and hints are set here rather than in the constructor because the fields
        // exist only once the dialog layout is bound.
        setKeyboardLockType(asLock.getEventLockType());
        setI18NTranslations();
    }

    @Override
    protected void showDialog(Bundle state) {
        // The watchers and the disabled OK state must come after super.showDialog, because
        // getDialog returns null until the dialog exists and the positive button is only available
        // once it is shown.
        super.showDialog(state);
        addTextWatcher();
        disableOkButton();
    }

    private void addTextWatcher() {
        editTextTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //Enable the OK button if all the criterias are met
                enableOkButtonIfCriteriaMet();
            }
        };

        // One watcher is shared by all three fields, so editing any of them re-validates the whole
        // form rather than only the edited field.
        oldPasswordTextInputEditText.addTextChangedListener(editTextTextWatcher);
        newPasswordTextInputEditText.addTextChangedListener(editTextTextWatcher);
        newPasswordConfirmTextInputEditText.addTextChangedListener(editTextTextWatcher);
    }

    // lock type 0 is a pin, any other is a password
    private void setKeyboardLockType(int lockType) {
        // Only the new-code and confirmation fields switch keyboards; the old-code field keeps
        // whatever input type the layout gives it.
        if(lockType == 0) {
            newPasswordTextInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            newPasswordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPasswordConfirmTextInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            newPasswordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            newPasswordTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            newPasswordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPasswordConfirmTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            newPasswordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void setI18NTranslations() {
        TrHelper trHelper = TrHelper.getInstance();
        oldPasswordTextInputLayout.setHint(trHelper.find("event_lock.label.old_password"));
        newPasswordTextInputLayout.setHint(trHelper.find("event_lock.label.new_password"));
        newPasswordConfirmTextInputLayout.setHint(trHelper.find("event_lock.label.confirm_new_password"));
        editLockSubtitleTextView.setText(trHelper.find("event_lock.label.subtitle"));
    }

    private void enableOkButtonIfCriteriaMet() {
        String oldPassword = oldPasswordTextInputEditText.getText().toString();
        String newPassword = newPasswordTextInputEditText.getText().toString();
        String newPasswordConfirm = newPasswordConfirmTextInputEditText.getText().toString();

        // Validation stops at the first failure, checking in order: old code, empty new code,
        // mismatch, then length. Example with minimum length 4, a correct old code, and "12" in
        // both new fields: field 1 shows the length message and OK is disabled. It also returns
        // false when no lock info is stored, so OK is never enabled in that case.
        boolean isAllCriteriaMet = asLock.isAllChangePasswordCriteriaMet(this, oldPassword, newPassword, newPasswordConfirm);
        if (isAllCriteriaMet) {
            enableOkButton();
        } else {
            disableOkButton();
        }
    }

    /**
     * Assumes the dialog is currently showing, since getDialog is dereferenced directly.
     */
    private void disableOkButton() {
        AlertDialog alertDialog = (AlertDialog) getDialog();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private void enableOkButton() {
        AlertDialog alertDialog = (AlertDialog) getDialog();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // OK can only be pressed after full validation, so the new code has already passed every
        // check. The boolean result of replaceOldPassword is not used, and Cancel leaves the
        // stored code unchanged.
        if(positiveResult) {
            String newPassword = newPasswordTextInputEditText.getText().toString();
            asLock.replaceOldPassword(view, newPassword);
        }
    }

    /**
     * Check if event lock has been set
     *
     * @return true if event lock has been set, false otherwise
     */
    public boolean shouldBeDisplayed() {
        // True when the Me document holds lock info for the active event. It is false both when
        // none exists and when the lookup failed with LocalDbException, because that exception is
        // caught and lock info is left null.
        if(asLock.isLockSet()) {
            return true;
        }
        return false;
    }

    /**
     * Field 0 is the old code, 1 the new code and 2 the confirmation; any other index is ignored.
     * Enabling the error before setting it makes the layout show the message under that field.
     */
    @Override
    public void setErrorMessage(int field, String messageError) {
        switch (field) {
            case 0:
                oldPasswordTextInputLayout.setErrorEnabled(true);
                oldPasswordTextInputLayout.setError(messageError);
                break;
            case 1:
                newPasswordTextInputLayout.setErrorEnabled(true);
                newPasswordTextInputLayout.setError(messageError);
                break;
            case 2:
                newPasswordConfirmTextInputLayout.setErrorEnabled(true);
                newPasswordConfirmTextInputLayout.setError(messageError);
                break;
        }
    }

    @Override
    public void cleanErrorMessage(int field) {
        // Uses the same indices as setErrorMessage; turning the error off and clearing the text
        // hides the message for that field only.
        switch (field) {
            case 0:
                oldPasswordTextInputLayout.setErrorEnabled(false);
                oldPasswordTextInputLayout.setError("");
                break;
            case 1:
                newPasswordTextInputLayout.setErrorEnabled(false);
                newPasswordTextInputLayout.setError("");
                break;
            case 2:
                newPasswordConfirmTextInputLayout.setErrorEnabled(false);
                newPasswordConfirmTextInputLayout.setError("");
        }
    }
}
