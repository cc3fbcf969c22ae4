package com.prirero.android.lock;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.annotation.VisibleForTesting;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.couchbase.lite.util.Log;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsPendingFunction;
import com.prirero.android.appscripts.AsRunnable;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.context.AsSettings;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.LockedInfo;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.ui.views.LockUIView;

import java.util.Collections;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * Event lock, driven from appscripts: displays a lockFragment on top of the "main" activity.
 *
 * An Event can define a Lock criterias. (type, main title, subtitle, expiration time)
 * The User must define a Lock code which will be passed to the Lock instance.
 * A Lock can be : Lock  (Unlock), NewLock.
 * Unlock
 * 1) User must type correct password in order to unlock the account
 * 2) When too many wrong passwords are typed, the accounts saved in the Me document are deleted
 * NewLock
 * 1) User must enter 2 times the password that meet the criteria in order to save it
 *
 * If a full screen nav camera is displayed, the lockFragment is shown once its CoreFragment is destroyed.
 */

public class AsLock extends AsScriptableObject implements CoreFragment.CoreFragmentListener, LockFragment.LockFragmentListener {

    /**
     * Latest fragment created by showLock or showNewLock; isLockScreenShown reads its visibility,
     * so it stays null until one of them has run.
     */
    private LockFragment lockFragment;

    private static final String TAG = AsLock.class.getSimpleName();

    private AsSettings.AsSubSettings eventLockProperties;
    private boolean eventLockEnabled;
    private int eventLockType;
    private String eventLockTitle;
    private String eventLockSubtitle;
    private boolean isFingerprintAllowed;

    private int minLength;
    /**
     * Remaining wrong-code tries, not the configured maximum: it is decremented on each failure
     * and reloaded from "max_failed_attempts" after every successful unlock.
     */
    private int numOfAttempts;
    @SuppressWarnings("unused")
    private int expirationTime;
    /**
     * Passed to every script callback; it stays "" unless the constructor failed, in which case it
     * holds a message map or a plain string.
     */
    private Object error = "";

    private TrHelper trHelper;

    private AsPendingFunction wrongPasswordPendingFunction;

    /**
     * These two flags are set when a lock is deferred behind a full-screen nav camera, and are
     * consumed in onFragmentDestroyed.
     */
    private boolean shouldDisplayLockScreen;
    private boolean shouldDisplayNewLockScreen;

    private static final long serialVersionUID = -5104417877883751605L;

    public AsLock() {
        super();
        trHelper = TrHelper.getInstance();
        // A missing "event_lock" block or any parse failure is not thrown; it is stored in error,
        // and the active event is then left untouched.
        eventLockProperties = (AsSettings.AsSubSettings) AsSettings.getProperty("event_lock");
        if (eventLockProperties != null) {
            try {
                readEventLockProperties(eventLockProperties);
                updateActiveEvent();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                error = Collections.singletonMap("message", TAG + ": " + e.getMessage());
            }
        } else {
            error = "Error, event_lock property missing";
        }
    }

    /**
     * parse event properties related to the lock
     *
     * @param eventLockProperties
     * @throws java.lang.NullPointerException thrown when a property is missing
     * @throws java.lang.UnsupportedOperationException thrown when lock type is unknown, fire when new lock type is added in json but not supported in code
     */
    @VisibleForTesting
    public void readEventLockProperties(AsSettings.AsSubSettings eventLockProperties) throws NullPointerException, UnsupportedOperationException {
        this.eventLockProperties = eventLockProperties;
        // Each cast unboxes; a missing key yields null and throws NullPointerException, a wrong
        // type throws ClassCastException, and the constructor catches both.
        this.eventLockEnabled = (boolean) eventLockProperties.get("enabled");
        // Fields assigned before a failing key keep their parsed values; later ones keep their
        // defaults (e.g. eventLockType stays 0).
        eventLockType = translateLockTypeProperty((String) eventLockProperties.get("lock_type"));
        this.eventLockTitle = (String) eventLockProperties.get("title");
        this.eventLockSubtitle = (String) eventLockProperties.get("subtitle");
        this.minLength = (int) eventLockProperties.get("min_length");
        this.numOfAttempts = (int) eventLockProperties.get("max_failed_attempts");
        this.expirationTime = (int) eventLockProperties.get("expiration_time");
        this.isFingerprintAllowed = (boolean) eventLockProperties.get("fingerprint");
    }

    /**
     * translate lock type as set in json properties into internal integer representation
     * @param lock_type
     * @return integer to use to represent lock type: 0 for pin, 1 for password
     * @throws java.lang.UnsupportedOperationException thrown when lock type is unknown
     */
    private int translateLockTypeProperty(String lock_type) throws UnsupportedOperationException {
        // The match is exact and case-sensitive: "pin" gives 0, "password" gives 1, while "PIN" or
        // null throws.
        int lockType;
        if (lock_type.equals("pin")) {
            lockType = 0;
        } else if (lock_type.equals("password")) {
            lockType = 1;
        } else {
            throw new UnsupportedOperationException("Unknown lock type");
        }
        return lockType;
    }

    /**
     * set the lock as currently as defined in settings
     * used to sync PrireRoEvent state with what is set in settings
     */
    private void updateActiveEvent() {
        PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
        // Keeps the active event's locked state equal to the "enabled" setting read above.
        activeEvent.setIsLocked(eventLockEnabled);
    }

    /**
     * Opens the lock to enter a lock code
     *
     * @param callbackFunction
     */
    @JSFunction
    public void setNewLock(final Function callbackFunction) {
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {
                Object[] functionParams = new Object[1];
                // When the lock is disabled, nothing is shown, but the callback below still runs.
                if (eventLockEnabled) {
                    show(true);
                }
                functionParams[0] = wrapToJs(error);
                executeFunctionOnEventLoop(callbackFunction, functionParams);
            }
        };
        AsExecutor.getInstance().executeAppScriptsWorkers(runnable);
    }

    /**
     * Create lock to prompt user for their entrycode
     *
     * @param callbackFunction
     */
    @JSFunction
    public void lock(final Function callbackFunction) {
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {
                Object[] functionParams = new Object[1];
                // The callback does not wait for the lock screen; show only schedules it for when
                // the activity is visible.
                if (eventLockEnabled) {
                    AsLock.this.show(false);
                }
                functionParams[0] = error;
                // decreaseNumberOfAttempt triggers this, so a wrong code entered on a lock screen
                // opened only through setNewLock or a deferred path has no function set here.
                wrongPasswordPendingFunction = new AsPendingFunction(callbackFunction, getRunnableContext(), AsLock.this.getScope());
                executeFunctionOnEventLoop(callbackFunction, functionParams);
            }
        };
        AsExecutor.getInstance().executeAppScriptsWorkers(runnable);
    }

    @Override
    public void onFragmentCreated(CoreFragment coreFragment) {
        // ignore CoreFragmentListener.onFragmentCreate
    }

    @Override
    // when destroy occurs, the view of the appcript initializing the lock is not available anymore
    // so we have to wait that this destroy has arrived
    public void onFragmentDestroyed(CoreFragment coreFragment) {
        // Each flag is cleared before showing. If a nav camera is still on top,
        // canDisplayLockFragmentNow sets it again and the lock waits for the next destroy.
        if (shouldDisplayLockScreen) {
            shouldDisplayLockScreen = false;
            showLock();
        }
        if (shouldDisplayNewLockScreen) {
            shouldDisplayNewLockScreen = false;
            showNewLock();
        }
    }

    private void show(boolean isNewLock) {
        if (isNewLock) {
            showNewLock();
        } else {
            showLock();
        }
    }

    /**
     * Show a lockFragment screen to enter a new lock code
     */
    private void showNewLock() {
        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager currentFragmentManager) {
                // Registered before the check, so a lock deferred below gets the destroy callback
                // that re-shows it.
                AsLock.this.setCoreFragmentListener(currentFragmentManager);
                if (canDisplayLockFragmentNow(currentFragmentManager, true))
                {
                    // A new-lock screen is built from the configured type, title and subtitle.
                    AsLock.this.lockFragment = LockFragment.setNewLockInstance(eventLockType, eventLockTitle, eventLockSubtitle, isFingerprintAllowed);
                    AsLock.this.lockFragment.setListener(AsLock.this);
                    initFragmentTransaction(currentFragmentManager, lockFragment);
                }
            }
        });
    }

    /**
     * Show a lockFragment screen to enter a lock code
     */
    private void showLock()
    {
        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager currentFragmentManager) {
                // the simple check below will not raise any exception if several lock code screen pops in succession
                // as only the first pop will yield an actual transaction,
                // other subsequent transaction will have no effect
                AsLock.this.setCoreFragmentListener(currentFragmentManager);
                if (AsLock.this.canDisplayLockFragmentNow(currentFragmentManager, false)) {
                    // An unlock screen only receives the fingerprint flag.
                    AsLock.this.lockFragment = LockFragment.newInstance(isFingerprintAllowed);
                    lockFragment.setListener(AsLock.this);
                    initFragmentTransaction(currentFragmentManager, lockFragment);
                }
            }
        });
    }

    /**
     * This method sets the AsLock as listener for the first CoreFragment found in the back stack
     * of the fragment manager passed
     * @param fragmentManager which is a reference to the UI queue
     */
    private void setCoreFragmentListener(FragmentManager fragmentManager)
    {
        // The scan starts at the oldest entry (index 0) and registers only the first CoreFragment
        // found.
        int backstackSize = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backstackSize; i++) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(i);
            // This relies on each fragment being added with its back stack entry name as its tag.
            Fragment fragment = fragmentManager.findFragmentByTag(backStackEntry.getName());
            if (fragment instanceof CoreFragment) { // register to listen to close CoreFragment event
                ((CoreFragment) fragment).setCoreFragmentListener(AsLock.this);
                break;
            }
        }
    }

    /**
     * The lock fragment can not be displayed over a full screen nav camera, so:
     * - check i there is a stack of fragment
     * - if so, check if the front fragment is a full screen nav camera
     * - if so, can display is now false and we register this
     *          so that the lock will be shown again when onFragmentDestroyed is called.
     * @param fragmentManager
     * @param isNewLock true if the lock to display is a new lock, false for an unlock
     * @return true if lock fragment can be displayed, false otherwise
     */
    private boolean canDisplayLockFragmentNow(FragmentManager fragmentManager, boolean isNewLock) {
        boolean canDisplayLockFragmentNow = true;
        final int entryCount = fragmentManager.getBackStackEntryCount();
        if(entryCount > 0) {
            // Only the topmost entry decides. A nav camera lower in the stack does not block the
            // lock.
            final FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(entryCount - 1);
            if(isFullScreenNavCameraFragment(fragmentManager, backEntry))
            {
                if (isNewLock) {
                    shouldDisplayNewLockScreen = true;
                } else {
                    shouldDisplayLockScreen = true;
                }
                canDisplayLockFragmentNow = false;
            }
        }
        return canDisplayLockFragmentNow;

    }

    /**
     * check the current fragment and get the one effectively displayed in front of us
     * - check its tag
     * - if equals to nav camera, get the fragment back from the manager
     * - check if its id is equals to fullscreen containerId
     * @param fragmentManager
     * @param backEntry
     * @return true if current entry is a nav camera displayed in full screen
     */
    private boolean isFullScreenNavCameraFragment(FragmentManager fragmentManager, FragmentManager.BackStackEntry backEntry){
        // The tag match ignores case. A nav camera counts only when it sits in
        // fullscreen_container, the same container the lock replaces.
        if(backEntry.getName().equalsIgnoreCase("nav_camera")){
            final Fragment navCameraFragment = fragmentManager.findFragmentByTag(backEntry.getName());
            if(navCameraFragment.getId() == R.id.fullscreen_container){
                return true;
            }
        }
        return false;
    }

    private void initFragmentTransaction(FragmentManager currentFragmentManager, LockFragment lockFragment) {
        // Skips the transaction when this fragment instance is already attached.
        if (!lockFragment.isAdded()) {
            // The lock replaces whatever occupies fullscreen_container and is tagged
            // "event_lock_fragment".
            currentFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.fullscreen_container, lockFragment, "event_lock_fragment")
                    .commit();
        }
    }

    public int getEventLockType() {
        return eventLockType;
    }

    /**
     *
     * @return true if lock is enabled by MO in settings, false otherwise
     */
    @SuppressWarnings("unused")
    @JSFunction
    // check whether the lock is set in Be/Dashboard
    public boolean isLockEnabled() {
        try {
            if (eventLockProperties != null) {
                // This re-reads the setting and also refreshes the cached flag that lock() and
                // setNewLock() test.
                eventLockEnabled = (boolean) eventLockProperties.get("enabled");
                return eventLockEnabled;
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, npe.toString());
            return false;
        }
        return false;
    }

    /**
     *
     * @return true if lock code is set by user on the device, false otherwise
     */
    @SuppressWarnings("unused")
    @JSFunction
    // check whether the lock code is set by the user
    public boolean isLockSet() {
        // null means either that no code is stored for the active event or that the local DB read
        // failed.
        LockedInfo lockInfo = getCurrentEventLockInfo();
        return lockInfo != null;
    }

    @SuppressWarnings("unused")
    @JSFunction
    // check whether lock screen is shown to user
    public boolean isLockScreenShown()
    {
        return (lockFragment != null) ? lockFragment.isVisible() : false;
    }

    private LockedInfo getCurrentEventLockInfo() {
        LockedInfo lockInfo = null;
        try {
            final PrireRoEvent currentEvent = PrireRoApplication.getInstance().getActiveEvent();
            lockInfo = MeDocument.getCachedMeDocument().getLockInfo(currentEvent);
        } catch (LocalDbTask.LocalDbException ldbe) {
            ldbe.printStackTrace();
        }

        return lockInfo;
    }


    /**
     * Save a password on EventLock viewGroup if it meets minimum requirements
     *
     * @param password        Password to be saved
     * @param passwordConfirm Password confirmation
     */
    @Override
    public void onPasswordSaved(LockFragment lockfragment, String password, String passwordConfirm) {
        // On failure the fragment shows the field errors and stays open. Here field 0 is the code
        // and field 1 is the confirmation.
        if (isAllCriteriasMet(lockfragment, password, passwordConfirm)) {
            LockedInfo lockInfo = new LockedInfo(password, true);
            saveLockInfoInMeDocument(lockfragment.getView(), lockInfo);
            lockfragment.cleanAndClose();
        }
    }

    @Override
    public void onUnlock(LockFragment lockFragment, String password) {
        boolean result = checkPassword(password);
        if (result) {
            // A correct code restores the full allowance, e.g. back to 3 after two misses with max
            // 3.
            numOfAttempts = (int) eventLockProperties.get("max_failed_attempts");
            // Records that the typed code, not the fingerprint, was used last.
            setFingerprintUnlockAsPreferredAuthMethod(false);
            lockFragment.cleanAndClose();
        } else {
            decreaseNumberOfAttempt(lockFragment);
            // This receives the count after the decrement: with max 3, the first miss shows 2.
            lockFragment.showError(numOfAttempts);
        }
    }

    @Override
    public void onFingerprintRecognized(LockFragment lockFragment, LockFingerprintDialog lockFingerprintDialog) {
        lockFingerprintDialog.closeDialog();
        numOfAttempts = (int) eventLockProperties.get("max_failed_attempts");
        setFingerprintUnlockAsPreferredAuthMethod(true);
        lockFragment.cleanAndClose();
    }

    private void decreaseNumberOfAttempt(LockFragment lockFragment)
    {
        // Scripts are notified before the count changes, so they also get "wrong_password" on the
        // final, account-clearing attempt.
        wrongPasswordPendingFunction.trigger("wrong_password");
        numOfAttempts--;
        // With max 3, the third consecutive miss closes the lock and clears accounts; with max 0
        // or less, the first miss does.
        if (numOfAttempts <= 0) {
            lockFragment.cleanAndClose();
            deleteAccounts();
        }
    }

    private void setFingerprintUnlockAsPreferredAuthMethod(boolean isFingerprintPreferredMethod)
    {
        final PrireRoEvent currentEvent = PrireRoApplication.getInstance().getActiveEvent();
        try {
            LockedInfo lockInfo = MeDocument.getCachedMeDocument().getLockInfo(currentEvent);
            lockInfo.setFingerprintPreferredAuthMethod(isFingerprintPreferredMethod);
            MeDocument.getCachedMeDocument().storeLockCode(currentEvent, lockInfo);
        } catch (LocalDbTask.LocalDbException e) {
            e.printStackTrace();
        }
    }

    private boolean checkPassword(String password)
    {
        try {
            final PrireRoEvent currentEvent = PrireRoApplication.getInstance().getActiveEvent();
            LockedInfo lockedInfo = MeDocument.getCachedMeDocument().getLockInfo(currentEvent);
            String passwordSaved = lockedInfo.getLockCode();
            // The comparison is exact and case-sensitive. A DB failure counts as a wrong code, so
            // it also uses up an attempt.
            if (password.equals(passwordSaved)) {
                return true;
            }
        } catch (LocalDbTask.LocalDbException ldbe) {
            ldbe.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false and saves nothing when no lock info exists for the active event. The new code
     * is not validated here.
     */
    public boolean replaceOldPassword(View dialogBoxView, String newPassword) {
        LockedInfo lockedInfo = getCurrentEventLockInfo();
        boolean isReplacedPassword;
        if(lockedInfo != null) {
            lockedInfo.setLockCode(newPassword);
            saveLockInfoInMeDocument(dialogBoxView, lockedInfo);
            isReplacedPassword = true;
        } else {
            isReplacedPassword = false;
        }
        return isReplacedPassword;
    }

    /**
     * Check if the old password, new password and its confirmation are correct
     * before saving the new password
     *
     * @param oldCode          Old password saved. Can not be empty.
     * @param lockCode        New password. Can not be empty
     * @param lockCodeConfirm Password confirmation. Can not be empty.
     * @return true if old password is correct and new password meets minimum requirements, false otherwise
     */
    public boolean isAllChangePasswordCriteriaMet(LockUIView lockUIView, String oldCode, String lockCode, String lockCodeConfirm) {
        boolean allCriteriaMet = false;
        // Checks run in order and stop at the first failure: old code, empty new code,
        // confirmation mismatch, then minimum length. Field 0 is old, 1 is new, 2 is the
        // confirmation.
        LockedInfo lockInfo = getCurrentEventLockInfo();
        if(lockInfo != null) {
            LockedInfo oldLockInfo = getCurrentEventLockInfo();
            if (oldLockInfo.getLockCode().compareTo(oldCode) != 0) {
                lockUIView.setErrorMessage(0, trHelper.find("event_lock.error.old_password_wrong"));
            } else {
                lockUIView.cleanErrorMessage(0);
                if (lockCode.isEmpty()) {
                    lockUIView.setErrorMessage(1, trHelper.find("event_lock.error.password_empty"));
                } else {
                    lockUIView.cleanErrorMessage(1);
                    if (lockCode.compareTo(lockCodeConfirm) != 0) {
                        lockUIView.setErrorMessage(2, trHelper.find("event_lock.error.password_different"));
                    } else {
                        lockUIView.cleanErrorMessage(2);
                        // The length error goes on the new-code field (1) only after both entries
                        // match, e.g. min 4 with "123" typed twice.
                        if(lockCode.length() < minLength) {
                            lockUIView.setErrorMessage(1, trHelper.findAndFormat("event_lock.error.password_length", minLength));
                        } else {
                            lockUIView.cleanErrorMessage(1);
                            allCriteriaMet = true;
                        }
                    }
                }
            }
        }

        return allCriteriaMet;
    }

    /**
     * Field numbers differ from the change-password check: 0 is the code and 1 is the
     * confirmation.
     */
    private boolean isAllCriteriasMet(LockUIView lockUIView, String lockCode, String lockCodeConfirm) {
        boolean allCriteriaMet = false;
        if (lockCode.isEmpty()) {
            lockUIView.setErrorMessage(0, trHelper.find("event_lock.error.password_empty"));
        } else {
            lockUIView.cleanErrorMessage(0);
            if (lockCode.compareTo(lockCodeConfirm) != 0) {
                lockUIView.setErrorMessage(1, trHelper.find("event_lock.error.password_different"));
            } else {
                lockUIView.cleanErrorMessage(1);
                if(lockCode.length() < minLength) {
                    lockUIView.setErrorMessage(0, trHelper.findAndFormat("event_lock.error.password_length", minLength));
                } else {
                    lockUIView.cleanErrorMessage(0);
                    allCriteriaMet = true;
                }
            }
        }

        return allCriteriaMet;
    }

    private void saveLockInfoInMeDocument(View dialogBoxView, LockedInfo lockedInfo) {
        try {
            final PrireRoEvent currentEvent = PrireRoApplication.getInstance().getActiveEvent();
            MeDocument.getCachedMeDocument().storeLockCode(currentEvent, lockedInfo);
            // The confirmation is shown only when the store did not throw. The view is the anchor
            // Snackbar searches from.
            Snackbar snackbar = Snackbar.make(dialogBoxView, trHelper.find("event_lock.message.code_saved"), Snackbar.LENGTH_SHORT);
            snackbar.show();
        } catch (LocalDbTask.LocalDbException ldbe) {
            ldbe.printStackTrace();
        }
    }


    /**
     * Delete accounts list previously saved on MeDocument
     *
     * @return true if accounts was deleted, false otherwise
     */
    private boolean deleteAccounts() {
        //Delete previous accounts
        if (MeDocument.getCachedMeDocument().getAccounts().size() > 0) {
            // Accounts are cleared only if any exist. The method returns false when there was
            // nothing to clear or when saving threw.
            MeDocument.getCachedMeDocument().getAccounts().clear();

            try {
                MeDocument.getCachedMeDocument().saveMeDocument();
                return true;

            } catch (LocalDbTask.LocalDbException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
