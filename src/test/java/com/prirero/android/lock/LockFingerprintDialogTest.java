/*
 * Tests the lock screen's fingerprint dialog and the code change on the settings screen, on a
 * device whose fingerprint manager reports hardware and an enrolled finger. Before the app starts,
 * a security provider named "AndroidKeyStore" is registered that maps the KeyStore and AES
 * KeyGenerator services to the nested classes Store and Gen. Those two share one static key: Gen
 * writes each key it makes into sKey, and Store hands sKey back for any alias. The test sets PIN
 * 1234 and unlocks through the dialog after trying the master-code button and a failed scan. It
 * then changes the code to 5678 and checks that only the new code opens the lock.
 */
package com.prirero.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.prirero.android.AppTestCase;
import com.prirero.android.R;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.OnScriptExecutedCallBack;
import com.prirero.android.models.AppScripts;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class LockFingerprintDialogTest extends AppTestCase {
    /**
     * Shared between Gen and Store. It stays null until Gen has generated a key, and until then
     * Store returns null.
     */
    static SecretKey sKey;

    /** Stands in for the device's AndroidKeyStore: one AES key, generated and then looked up. */
    public static class Gen extends KeyGeneratorSpi {
        /**
         * All three init variants ignore their arguments, so a key size or parameter spec asked
         * for by the caller has no effect.
         */
        protected void engineInit(SecureRandom r) {}
        protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) {}
        protected void engineInit(int n, SecureRandom r) {}
        /**
         * Each call makes a new 16-byte AES key and overwrites sKey, so a lookup afterwards
         * returns the most recent key.
         */
        protected SecretKey engineGenerateKey() { return sKey = new SecretKeySpec(new byte[16], "AES"); }
    }

    /**
     * Only engineGetKey gives a real answer: sKey for every alias and password. containsAlias and
     * the entry checks report false, size reports 0, the other queries return null, and writes,
     * deletes, load and store do nothing.
     */
    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String a, char[] p) { return sKey; }
        public Certificate[] engineGetCertificateChain(String a) { return null; }
        public Certificate engineGetCertificate(String a) { return null; }
        public Date engineGetCreationDate(String a) { return null; }
        public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) {}
        public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {}
        public void engineSetCertificateEntry(String a, Certificate c) {}
        public void engineDeleteEntry(String a) {}
        public Enumeration<String> engineAliases() { return null; }
        public boolean engineContainsAlias(String a) { return false; }
        public int engineSize() { return 0; }
        public boolean engineIsKeyEntry(String a) { return false; }
        public boolean engineIsCertificateEntry(String a) { return false; }
        public String engineGetCertificateAlias(Certificate c) { return null; }
        public void engineStore(java.io.OutputStream o, char[] p) {}
        public void engineLoad(java.io.InputStream i, char[] p) {}
    }

    /**
     * Runs the script by path with null params and turns a script error into an AssertionError. It
     * then waits until the lock fragment is visible.
     */
    private void runScript(String path) throws Exception {
        AsExecutor.getInstance().runScript(AppScripts.getInstance().getJsSourceCode(path), null, path, new OnScriptExecutedCallBack() {
            protected void onSuccessResult(Object resultObj) {}
            protected void onErrorResult(Throwable error) { throw new AssertionError(error); }
        });
        waitFor("the lock screen", () -> lock() != null && lock().isVisible());
    }

    /**
     * Returns null when no lock fragment is attached, which is what the waitFor checks for lock()
     * == null rely on.
     */
    private Fragment lock() {
        return fragment("event_lock_fragment");
    }

    private void enter(View view, int field, String code) {
        ((EditText) view.findViewById(field)).setText(code);
    }

    /**
     * Fills the code field inside passwordTextInputLayout, clicks OK, then calls idle() so the
     * caller sees the outcome.
     */
    private void unlockWith(String code) throws Exception {
        ((TextInputLayout) lock().getView().findViewById(R.id.passwordTextInputLayout)).getEditText().setText(code);
        lock().getView().findViewById(R.id.ok_button).performClick();
        idle();
    }

    /**
     * Fires the fingerprint_menu item on the lock's toolbar. It then looks for the dialog in the
     * lock fragment's child fragment manager under the tag "event_lock_fragment", which is the
     * same tag the lock itself carries in the activity's manager.
     */
    private LockFingerprintDialog tapFingerprint() throws Exception {
        ((Toolbar) lock().getView().findViewById(R.id.header_layout)).getMenu().performIdentifierAction(R.id.fingerprint_menu, 0);
        idle();
        return (LockFingerprintDialog) lock().getChildFragmentManager().findFragmentByTag("event_lock_fragment");
    }

    @Test
    public void fingerprintOrCodeUnlocksAndTheCodeCanBeChanged() throws Exception {
        // The service keys follow the JCA "Type.Algorithm" form, so a KeyStore of type
        // AndroidKeyStore resolves to Store and an AES KeyGenerator to Gen. Both are registered
        // before startApp runs.
        Provider ks = new Provider("AndroidKeyStore", 1.0, "") {};
        ks.put("KeyStore.AndroidKeyStore", Store.class.getName());
        ks.put("KeyGenerator.AES", Gen.class.getName());
        Security.addProvider(ks);
        Security.addProvider(new BouncyCastleProvider());
        startApp();
        // The shadow is set before the PIN is created, so the app sees hardware and an enrolled
        // finger from the start of the lock flow.
        ShadowFingerprintManager fingerprints = Shadow.extract((FingerprintManager) mActivity.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        activateAndSync("EXP4711");
        // Sets PIN 1234 through the set-PIN screen. The later steps unlock with it and then change
        // it.
        runScript("event_lock/set");
        enter(lock().getView(), R.id.password, "1234");
        enter(lock().getView(), R.id.password_confirm, "1234");
        lock().getView().findViewById(R.id.ok_button).performClick();
        waitFor("the new lock screen to close", () -> lock() == null);

        // the fingerprint dialog: the master-code button leaves the lock in place, an unknown finger too
        runScript("event_lock/lock");
        LockFingerprintDialog dialog = tapFingerprint();
        assertTrue(dialog.isVisible());
        // The master-code button removes the dialog from its fragment manager (isAdded is false)
        // but leaves the lock itself visible.
        dialog.getView().findViewById(R.id.use_master_button).performClick();
        idle();
        assertFalse(dialog.isAdded());
        assertTrue(lock().isVisible());
        dialog = tapFingerprint();
        // A failed scan keeps both the dialog and the lock visible.
        fingerprints.authenticationFails();
        idle();
        assertTrue(dialog.isVisible() && lock().isVisible());
        fingerprints.authenticationSucceeds();
        // Advances the main looper's clock by two seconds after the successful scan, before
        // waiting for the lock to go away.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor("a recognised finger to unlock", () -> lock() == null);

        // changing the code on the settings screen: the old code must be right and the new one confirmed
        clickMenuRow("Settings");
        ListView settings = (ListView) fragment("settings").getView().findViewById(android.R.id.list);
        // Clicks row 0 of the settings list, passing that row's view, position and item id. The
        // code-change dialog it opens is then taken as the latest dialog.
        settings.performItemClick(settings.getChildAt(0), 0, settings.getItemIdAtPosition(0));
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The root view of the old-password field is the dialog's view tree, so all three fields
        // can be found from that one view.
        View view = edit.findViewById(R.id.oldPasswordTextInputEditText).getRootView();
        // OK starts disabled while the fields are empty.
        assertFalse(edit.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        enter(view, R.id.newPasswordTextInputEditText, "5678");
        enter(view, R.id.newPasswordConfirmTextInputEditText, "5678");
        // A wrong old code keeps OK disabled even though both new entries match.
        enter(view, R.id.oldPasswordTextInputEditText, "0000");
        assertFalse(edit.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        enter(view, R.id.oldPasswordTextInputEditText, "1234");
        // With the right old code, a confirmation that differs (5679 against 5678) still keeps OK
        // disabled.
        enter(view, R.id.newPasswordConfirmTextInputEditText, "5679");
        assertFalse(edit.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Only with the right old code and a matching confirmation is OK pressed.
        enter(view, R.id.newPasswordConfirmTextInputEditText, "5678");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        runScript("event_lock/lock");
        // The old code 1234 no longer opens the lock, and 5678 does.
        unlockWith("1234");
        assertTrue(lock().isVisible());
        unlockWith("5678");
        waitFor("the new code to unlock", () -> lock() == null);
    }
}
