/*
 * Removes one event from the user's me document in the background. When that event is the active
 * one, it first stops the service manager, its changes feed and the shared ThreadManager
 * executors, clears the active event and drops per-event script data. Because the shared executors
 * are shut down during removal, the task must be started through safelyExecute, which runs it on
 * its own single-thread executor. Both onSuccess and onError shut that executor down and
 * reinitialise the ThreadManager executors. The nested subclass additionally clears event screens
 * from the UI when the active event was removed.
 */
package com.prirero.android.tasks;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.annotation.CallSuper;

import com.google.common.base.Objects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.ThreadManager;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.lock.LockFragment;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.PrireRoLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Top level task removing an event from the users data at background thread.
 */
public class RemoveEventTask extends AsyncTask<PrireRoEvent, Void, Boolean> {

    protected static final String TAG = RemoveEventTask.class.getSimpleName();

    private final ServiceManager serviceManager = ServiceManager.getInstance();
    private final PrireRoApplication app = PrireRoApplication.getInstance();
    /**
     * Private to this instance and used for one run only; both completion callbacks shut it down.
     */
    private final ExecutorService oneShotExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set only by safelyExecute, so doInBackground can reject a start through any other execute
     * path.
     */
    private boolean isTaskCalledOnOneShotExecutor;

    // Force execution on one-shot executor
    public final AsyncTask<PrireRoEvent, Void, Boolean> safelyExecute(PrireRoEvent... events) {
        // The flag must be set before submission so that the background check sees it.
        isTaskCalledOnOneShotExecutor = true;
        return executeOnExecutor(oneShotExecutor, events);
    }

    @Override
    protected Boolean doInBackground(PrireRoEvent... events) throws Exception {
        if (!isTaskCalledOnOneShotExecutor) {
            throw new IllegalStateException("RemoveEventTask must me started with safelyExecute()");
        }

        // Only the first event is removed; any further arguments are ignored.
        final PrireRoEvent eventToRemove = events[0];
        // Guava's Objects.equal is null-safe, so an unset active event simply means this is not
        // the active removal.
        boolean removingActiveEvent = Objects.equal(eventToRemove, app.getActiveEvent());

        if (removingActiveEvent) {
            // important order of calls!

            // 1) stopping service manager + executors
            serviceManager.sleep();
            serviceManager.stopChangesFeed();
            ThreadManager.shutDownExecutors();

            // 2) reset the active event
            app.setActiveEvent(null);

            // 3) clean per-event data in execution runtime
            AsExecutor.getInstance().cleanPerEventJsData();

            // now deleting can continue
        }

        // Any errors here are reported via onError callback
        MeDocument me = MeDocument.getCachedMeDocument();
        // Removal and save act on the cached me document, so the in-memory state and the stored
        // state change together.
        me.removeEvent(eventToRemove);
        me.saveMeDocument();

        PrireRoLog.i(TAG, "Successfully deleted event " + eventToRemove.getEventId() + "-" + eventToRemove.getPersonId());
        // The result tells onSuccess, and subclasses, whether UI linked to the active event needs
        // clearing.
        return removingActiveEvent;
    }

    @Override
    @CallSuper
    protected void onError(Throwable t) {
        // The executors are restored even on failure, so the app regains its thread pools whether
        // or not the removal completed.
        PrireRoLog.e(TAG, "Unable to delete event", t);
        ErrorUiNotifier.showDialogBundled(1200, "general.deletion_failed");
        oneShotExecutor.shutdown();
        ThreadManager.initializeExecutors();
    }

    @Override
    @CallSuper
    protected void onSuccess(Boolean removedActiveEvent) {

        // Restores the shared executors after a successful removal, including one that did not
        // shut them down.
        oneShotExecutor.shutdown();
        ThreadManager.initializeExecutors();
    }

    /*=====================================
                INNER CLASS
     =====================================*/

    public static class RemoveEventAndClearUiTask extends RemoveEventTask {

        /**
         * Calls super first, so the shared executors are running again before any UI work is
         * scheduled.
         */
        @Override
        @CallSuper
        protected void onSuccess(Boolean removedActiveEvent) {
            super.onSuccess(removedActiveEvent);

            // Clean UI if removing active
            if (removedActiveEvent) {
                // The UI work is deferred until an activity is visible and can supply its fragment
                // manager.
                AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {

                    @Override
                    public void onAppVisible(FragmentManager currentFragmentManager) {

                        // remove any sync task and home fragments from activity
                        Fragment spotmanFragment = currentFragmentManager.findFragmentByTag("spotman");
                        Fragment homeFragment = currentFragmentManager.findFragmentByTag("home");
                        Fragment syncFragment = currentFragmentManager.findFragmentByTag("sync");
                        Fragment eventLockFragment = currentFragmentManager.findFragmentByTag("event_lock_fragment");

                        // All fragments found are removed in one transaction.
                        // commitAllowingStateLoss lets it commit even after the activity state has
                        // been saved.
                        FragmentTransaction t = currentFragmentManager.beginTransaction();
                        if (spotmanFragment != null) {
                            t.remove(spotmanFragment);
                        }
                        if (homeFragment != null) {
                            t.remove(homeFragment);
                        }
                        if (syncFragment != null) {
                            t.remove(syncFragment);
                        }
                        if (eventLockFragment != null) {
                            t.remove(eventLockFragment);
                            ((LockFragment) eventLockFragment).cleanAndClose();
                        }
                        t.commitAllowingStateLoss();

                        // no active event -> show the events list or, if nothing is left, the login screen
                        final Fragment eventsListFragment = currentFragmentManager.findFragmentByTag("events");
                        final boolean hasEventsOrAccounts = MeDocument.getCachedMeDocument().hasEventsOrAccounts();
                        // Navigation changes only when no events list is showing: the back stack
                        // is cleared, and the events list is shown if any events or accounts
                        // remain, otherwise the login screen.
                        if(eventsListFragment == null) {
                            FragmentHelper.clearFragmentsBackStackLazy(currentFragmentManager);

                            if (hasEventsOrAccounts) {
                                FragmentHelper.displayEventListFragment(currentFragmentManager);
                            } else {
                                FragmentHelper.displayLoginFragment(currentFragmentManager);
                            }
                        }
                    }
                });
            }
        }
    }
}
