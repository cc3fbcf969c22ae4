/*
 * Drives the event lock screen end to end by running the "event_lock" app scripts and typing into
 * the fragment tagged "event_lock_fragment". The helpers start a script and wait for that fragment
 * to show, fill its fields, submit a code, and look for a document in the device database. The one
 * test runs four scenarios in a fixed order, and the later ones rely on the PIN 1234 that the
 * first one sets. The last scenario swaps the "event_lock" setting for a password-type copy and
 * puts the original back at the end.
 */
package com.prirero.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.prirero.android.AppTestCase;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.OnScriptExecutedCallBack;
import com.prirero.android.appscripts.context.AsSettings;
import com.prirero.android.models.AppScripts;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class EventLockTest extends AppTestCase {

    /**
     * Loads the script source by path and runs it with null params, then waits until the lock
     * fragment exists and is visible, so callers can reach its views at once.
     */
    private void runScript(String path) throws Exception {
        AsExecutor.getInstance().runScript(AppScripts.getInstance().getJsSourceCode(path), null, path, new OnScriptExecutedCallBack() {
            @Override
            protected void onSuccessResult(Object resultObj) {
            }

            @Override
            protected void onErrorResult(Throwable error) {
                throw new AssertionError(error);
            }
        });
        // The fragment is looked up twice because the first check may find it absent, and calling
        // isVisible on a missing fragment would throw.
        waitFor("the lock screen", () -> fragment("event_lock_fragment") != null && fragment("event_lock_fragment").isVisible());
    }

    /**
     * Looks the fragment up again on each call and returns its root view, so a caller can chain a
     * click on ok_button after filling the last field.
     */
    private View enter(int field, String code) {
        View view = fragment("event_lock_fragment").getView();
        ((EditText) view.findViewById(field)).setText(code);
        return view;
    }

    /**
     * Types into the EditText inside passwordTextInputLayout, which the lock screen uses, unlike
     * R.id.password on the set-PIN screen, then clicks OK.
     */
    private void unlockWith(String code) throws Exception {
        View view = fragment("event_lock_fragment").getView();
        ((TextInputLayout) view.findViewById(R.id.passwordTextInputLayout)).getEditText().setText(code);
        view.findViewById(R.id.ok_button).performClick();
        // idle() runs before returning, so the caller's next check sees the result of the click.
        idle();
    }

    /**
     * Returns true when the active event's device database yields a non-null Map for docId. Any
     * exception counts as absent, so waitFor can poll it safely.
     */
    private boolean has(String docId) {
        try {
            return PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().get(Map.class, docId) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void scriptSetsAPinThatTheLockScreenAsksFor() throws Exception {
        startApp();
        activateAndSync("EXP4711");

        // a new PIN: too short first, then accepted
        runScript("event_lock/set");
        // "12" goes into both fields, so the rejection is caused by its length, not by a mismatch.
        enter(R.id.password, "12");
        View view = enter(R.id.password_confirm, "12");
        view.findViewById(R.id.ok_button).performClick();
        idle();
        // The error must be set on the same screen, which means the two-digit PIN was refused
        // without closing the screen.
        assertNotNull(((TextInputLayout) view.findViewById(R.id.passwordTextInputLayout)).getError());
        enter(R.id.password, "1234");
        enter(R.id.password_confirm, "1234").findViewById(R.id.ok_button).performClick();
        // The fragment becoming null shows that the PIN of length four was accepted.
        waitFor("the new lock screen to close", () -> fragment("event_lock_fragment") == null);

        // the lock refuses a wrong PIN, tells the script, and stays through a back press
        runScript("event_lock/lock");
        // This layout reference is captured once and used again after the back press, so the later
        // typing goes to the view that was shown before it.
        TextInputLayout pin = fragment("event_lock_fragment").getView().findViewById(R.id.passwordTextInputLayout);
        pin.getEditText().setText("0000");
        fragment("event_lock_fragment").getView().findViewById(R.id.ok_button).performClick();
        // The script's reaction to the wrong PIN is seen as a document with id as_wrong_code
        // appearing in the device database.
        waitFor("the script to hear of the wrong PIN", () -> has("as_wrong_code"));
        assertNotNull(pin.getError());
        // A back press must not dismiss the lock. The fragment is expected to stay visible
        // afterwards.
        mActivity.onBackPressed();
        idle();
        assertTrue(fragment("event_lock_fragment").isVisible());
        pin.getEditText().setText("1234");
        fragment("event_lock_fragment").getView().findViewById(R.id.ok_button).performClick();
        waitFor("the lock screen to close", () -> fragment("event_lock_fragment") == null);
        // The accepted PIN is stored as the lock code in the cached MeDocument's lock info for the
        // active event.
        assertEquals("1234", com.prirero.android.models.MeDocument.getCachedMeDocument().getLockInfo(PrireRoApplication.getInstance().getActiveEvent()).getLockCode());

        // a script that keeps its lock: the right PIN gives back the tries spent before it
        runScript("event_lock/lock_held");
        // Two wrong entries leave the lock up, and the third, correct entry closes it.
        unlockWith("0000");
        unlockWith("0000");
        unlockWith("1234");
        waitFor("the lock screen to close", () -> fragment("event_lock_fragment") == null);
        // A second run checks that a single wrong entry again keeps the lock visible until the
        // right PIN is given.
        runScript("event_lock/lock_held");
        unlockWith("0000");
        assertTrue(fragment("event_lock_fragment") != null && fragment("event_lock_fragment").isVisible());
        unlockWith("1234");
        waitFor("the lock screen to close", () -> fragment("event_lock_fragment") == null);

        // an event whose lock is a password: the keyboard is told the new code is text
        Map<String, Object> lockSettings = (Map<String, Object>) AsSettings.properties.get("event_lock");
        Map<String, Object> passwordLock = new HashMap<>(lockSettings);
        passwordLock.put("lock_type", "password");
        AsSettings.addProperty("event_lock", passwordLock);
        runScript("event_lock/set");
        // onCreateInputConnection fills the EditorInfo a keyboard would get. Masking inputType
        // with TYPE_MASK_CLASS keeps only the class bits, which must equal TYPE_CLASS_TEXT rather
        // than a number class.
        EditorInfo keyboard = new EditorInfo();
        enter(R.id.password, "abcd").findViewById(R.id.password).onCreateInputConnection(keyboard);
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
        enter(R.id.password_confirm, "abcd").findViewById(R.id.ok_button).performClick();
        waitFor("the new lock screen to close", () -> fragment("event_lock_fragment") == null);
        // Puts the original "event_lock" map back, so the password lock type does not stay in
        // place after the test.
        AsSettings.addProperty("event_lock", lockSettings);
    }
}
