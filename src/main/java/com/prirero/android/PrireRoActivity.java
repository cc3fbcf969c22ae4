/*
 * Hosts the app's single screen. It inflates activity_prirero, sets up the toolbar and either a
 * navigation drawer or sliding panes, and sends the back and home buttons through a fragment back
 * stack. Lifecycle callbacks drive shared background work: onStart wakes services and checks
 * storage, onStop queues a delayed sleep on a static handler, and the battery receiver starts a
 * static device-status loop. A launch intent can carry an activation code or an invitation link,
 * which start sync or the events list. A notification intent carries URLs, which are rendered and
 * broadcast as function targets to PrireRoFunctionReceiver.
 */
package com.prirero.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gcm.GCMRegistrar;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.appscripts.AsGlobalEventHandlers;
import com.prirero.android.appscripts.context.AsBeaconsManager;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.EventsInvitationsPagerFragment;
import com.prirero.android.fragments.SyncFragment;
import com.prirero.android.functions.OpenEventsListFunction;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ExternalStorageHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.DeviceStatus;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.tasks.DetectActivationTask;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.ui.layouts.MultiplePanelsLayout;
import com.prirero.android.ui.views.FullScreenSplashImage;
import com.prirero.android.ui.views.LoadingView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.PrireRoProxySelector;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Static fields outlive any one instance, so the handlers keep their queued messages when the
 * activity is recreated. Receivers and view references belong to each instance and are rebound in
 * onCreate and initUiElements.
 */
public class PrireRoActivity extends AppCompatActivity {

    /**
     * Local broadcast action sent by runEvent and matched by PrireRoFunctionReceiver; the intent's
     * "target" extra holds the rendered function URI.
     */
    public static final String EXECUTE_PRIRERO_FUNCTION = "com.prirero.android.EXECUTE_PRIRERO_FUNCTION";

    protected static final String TAG = PrireRoActivity.class.getSimpleName();

    private final TrHelper trHelper = TrHelper.getInstance();

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    // Handler that periodically updates the device status document
    protected static Handler mDeviceStatusHandler = new DeviceStatusHandler();

    // Simple handler for changing service state according to activity visibility state
    private static SleepHandler delayedSleepHandler = new SleepHandler();

    /**
     * Equals 10 000 ms. It is used for the first sleep after onStop and for each retry while an
     * event's initial load is still running.
     */
    public static final long DELAYED_BEFORE_SLEEP_INTERVAL = TimeUnit.SECONDS.toMillis(10);

    protected static final ThemeHelper mThemeHelper = ThemeHelper.getInstance();

    /**
     * Message code handled by DeviceStatusHandler. The delay below is in milliseconds, so 1 800
     * 000 ms refreshes the document every 30 minutes.
     */
    protected static final int UPDATE_DEVICE_STATUS = 0;
    protected static final long DEVICE_STATUS_UPDATE_DELAY = 1800000;

    //Static activity state tracking. Set in onResume() / onPause()
    public static boolean mIsAppForeground = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, unlike the storage receivers, which
     * are registered only between onStart and onStop.
     */
    protected BatteryReceiver mBatteryReceiver = new BatteryReceiver();

    protected ActionBar mActionBar;
    protected FragmentManager mFmgr;

    protected ServiceManager mSmgr = ServiceManager.getInstance();

    private FrameLayout mDrawerMenu;
    private DrawerLayout mDrawerLayout;

    protected Toolbar mMainToolbar;
    private LoadingView mDefaultLoadingView;

    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Raw pixel size of the default display, refreshed by setScreenSize each time initUiElements
     * runs.
     */
    protected int mScreenWidth;
    protected int mScreenHeight;

    /**
     * Splash image shown behind the content while DetectActivationTask runs; null when none is
     * attached.
     */
    protected FullScreenSplashImage mBackgroundImage;

    protected BroadcastReceiver mThemeUpdateReceiver;
    protected boolean mIsEnumHomeVisible;
    protected MenuItem mEventListButton;
    protected PrireRoFunctionReceiver mPrireRoFunctionReceiver = new PrireRoFunctionReceiver();
    private MultiplePanelsLayout mMultiPanelsLayout;
    private SlidingPaneLayout mSlidingNavPanels;
    /**
     * Created lazily by the getters below and then reused, so onStart and onStop show and dismiss
     * the same fragment instances.
     */
    protected DialogFragment mNoStorageDialog;
    protected DialogFragment mInsufficientStorageDialog;
    protected StorageEjectedReceiver mStorageEjectedReceiver = new StorageEjectedReceiver();
    protected StorageMountedReceiver mStorageMountedReceiver = new StorageMountedReceiver();
    protected RequestPermissionsAndStartBeaconServiceReceiver mStartBeaconServiceReceiver = new RequestPermissionsAndStartBeaconServiceReceiver();
    protected BeforeStartExecutedReceiver mBeforeStartExecutedReceiver = new BeforeStartExecutedReceiver();

    /**
     * Consulted in registration order by onBackPressed. Registering a listener twice makes it
     * appear twice, and each removeBackPressedListener call drops one occurrence.
     */
    protected ArrayList<BackPressedListener> mBackPressedListeners = new ArrayList<>();
    /**
     * Sender id passed to GCMRegistrar.register when onCreate finds no stored token.
     */
    protected static final String CLOUD_MESSAGING_SENDER = "YOUR_GCM_SENDER_ID";
    /**
     * Request code passed to requestPermissions by the beacon receiver and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Compared in onStart with ExternalStorageHelper.availableSpaceOnExternalStorage(), so it uses
     * the same unit as that value.
     */
    private long MINIMUM_STORAGE = 50L;

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press for itself and only closes; none of the steps below
        // run in that case.
        if (!isNavDrawerOpen()) {
            // The first listener that returns true consumes the press, which also skips the lock
            // fragment refresh at the end of this method.
            for (BackPressedListener backPressedListener : mBackPressedListeners) {
                if (backPressedListener.onBackPressed()) {
                    return;
                }
            }

            try {
                int numberOfFragments = getFragmentManager().getBackStackEntryCount();
                if (numberOfFragments != 0) {
                    // Worked example with sliding panes. With two entries, one is popped and the
                    // panes are reopened. With one entry, nothing is popped; the panes are hidden
                    // and the stack is emptied on the next animation frame.
                    if (mSlidingNavPanels != null && numberOfFragments == 1) { // First level in dual panes - close the whole layout
                        closePanelsLayoutAndEmptyBackStack();
                    } else {
                        // popBackStackImmediate runs synchronously, so the panes are reopened only
                        // after the pop has taken effect.
                        getFragmentManager().popBackStackImmediate();
                        if (mSlidingNavPanels != null && numberOfFragments == 2) { // Second level in dual panes - reveal whole layout
                            openSlidingPanes();
                        }
                    }
                } else {
                    // With an empty back stack, a sync or login fragment is swapped for the events
                    // pager when the cached me document lists at least one event; sync wins if
                    // both are present. Otherwise the task moves to the background and the
                    // activity keeps running.
                    Fragment syncFragment = getFragmentManager().findFragmentByTag("sync");
                    Fragment loginFragment = getFragmentManager().findFragmentByTag("login");
                    Fragment activationFragment = syncFragment != null ? syncFragment : loginFragment;

                    if (activationFragment != null && MeDocument.getCachedMeDocument() != null && !MeDocument.getCachedMeDocument().getEvents().isEmpty()) {
                        mFmgr.beginTransaction()
                                .remove(activationFragment)
                                .add(R.id.fullscreen_container, new EventsInvitationsPagerFragment(), "events")
                                .commitAllowingStateLoss();
                    } else {
                        moveTaskToBack(true);
                    }
                }
            } catch (Exception e) {
                // Any failure in the back-stack handling is logged and swallowed, so the lock
                // fragment check below still runs.
                PrireRoLog.e(TAG, "Unable to execute back action! Check back stack state!", e);
            }
            // After every back press not consumed by the drawer or a listener, the lock fragment's
            // onResume is called directly, whether or not the back stack changed.
            Fragment lockFragment = getFragmentManager().findFragmentByTag("event_lock_fragment");
            if (lockFragment != null) {
                lockFragment.onResume();
            }
        } else {
            closeNavDrawer();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Stays empty for orientations other than landscape and portrait, so the breadcrumb then
        // ends with an empty word.
        String newDeviceOrientation = "";

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            newDeviceOrientation = "landscape";
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            newDeviceOrientation = "portrait";
        }

        CrittercismSentry.leaveBreadcrumb("Device was rotated to " + newDeviceOrientation);

        // Only small tablets whose current layout contains main_layout rebuild the whole content
        // view. Other devices keep their views and only resize panes or update the drawer toggle.
        if (getResources().getBoolean(R.bool.small_tablet) && findViewById(R.id.main_layout) != null) {
            // Each fragment view is detached from its old container first, because addView throws
            // IllegalStateException for a view that still has a parent.
            Fragment home = getFragmentManager().findFragmentById(R.id.home_container);
            if (home != null && home.getView() != null && home.getView().getParent() != null)
                ((ViewGroup) findViewById(R.id.home_container)).removeView(home.getView());

            Fragment spotman = getFragmentManager().findFragmentById(R.id.menu_container);
            if (spotman != null && spotman.getView() != null && spotman.getView().getParent() != null)
                ((ViewGroup) findViewById(R.id.menu_container)).removeView(spotman.getView());

            Fragment fullscreen = getFragmentManager().findFragmentById(R.id.fullscreen_container);
            if (fullscreen != null && fullscreen.getView() != null && fullscreen.getView() != null && fullscreen.getView().getParent() != null)
                ((ViewGroup) findViewById(R.id.fullscreen_container)).removeView(fullscreen.getView());

            Fragment navContainer1 = getFragmentManager().findFragmentById(R.id.nav_container);
            if (navContainer1 != null && navContainer1.getView() != null && navContainer1.getView().getParent() != null)
                ((ViewGroup) findViewById(R.id.nav_container)).removeView(navContainer1.getView());

            Fragment navContainer2 = getFragmentManager().findFragmentById(R.id.nav_container2);
            if (navContainer2 != null && navContainer2.getView() != null && navContainer2.getView().getParent() != null)
                ((ViewGroup) findViewById(R.id.nav_container2)).removeView(navContainer2.getView());

            // Re-inflating picks up the resources for the new orientation. The saved fragment
            // views are then re-attached to the freshly inflated containers that have the same
            // ids.
            setContentView(R.layout.activity_prirero);

            if (home != null && home.getView() != null) {
                ((ViewGroup) findViewById(R.id.home_container)).addView(home.getView());
            }

            if (spotman != null && spotman.getView() != null) {
                ((ViewGroup) findViewById(R.id.menu_container)).addView(spotman.getView());
                // The menu view is set visible whatever visibility it had in the old layout.
                spotman.getView().setVisibility(View.VISIBLE);
            }

            if (fullscreen != null && fullscreen.getView() != null) {
                ((ViewGroup) findViewById(R.id.fullscreen_container)).addView(fullscreen.getView());
            }

            if (navContainer1 != null && navContainer1.getView() != null) {
                ((ViewGroup) findViewById(R.id.nav_container)).addView(navContainer1.getView());
            }

            if (navContainer2 != null && navContainer2.getView() != null) {
                ((ViewGroup) findViewById(R.id.nav_container2)).addView(navContainer2.getView());
            }

            // Rebinds the toolbar, drawer and pane fields to the new views. The broadcast that
            // follows makes mThemeUpdateReceiver call themeViews on them.
            initUiElements();

            LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).sendBroadcast(new Intent("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION"));

        } else {
            // Tablets keep their layout. Only the first pane's width and the second frame's left
            // margin are reset from the orientation-specific dimensions, then pane visibility is
            // reapplied from the back stack.
            if (mApp.isTablet()) {
                // Resize the panes for the new orientation
                findViewById(R.id.nav_container).getLayoutParams().width = (int) getResources().getDimension(R.dimen.frame1_size);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) findViewById(R.id.frame2).getLayoutParams();
                p.setMargins((int) getResources().getDimension(R.dimen.frame2_margin), p.topMargin, p.rightMargin, p.bottomMargin);

                showHideSlidingPanels(mFmgr.getBackStackEntryCount() > 0);
            } else {
                // Phones with a drawer pass the change on so the toggle can update its indicator.
                if (mDrawerToggle != null)
                    mDrawerToggle.onConfigurationChanged(newConfig);
            }
        }
        // Both calls run in every branch after any rebinding, so the toolbar buttons and the lock
        // state match the current views.
        setActionBarButton();
        hideMainToolbarIfLocked();
    }

    /**
     * Binds every layout-dependent field from the current content view, so it must run after each
     * setContentView.
     */
    private void initUiElements() {
        setScreenSize();

        // These are reset first because mDrawerToggle is only assigned when a drawer exists.
        // Without the reset, a layout with no drawer would keep the toggle from the previous
        // layout.
        mDrawerMenu = null;
        mDrawerLayout = null;
        mDrawerToggle = null;
        mMultiPanelsLayout = null;
        mSlidingNavPanels = null;

        mMainToolbar = ((Toolbar) findViewById(R.id.main_toolbar));
        // The toolbar becomes the action bar, so getSupportActionBar and the home/up options below
        // act on it.
        setSupportActionBar(mMainToolbar);
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
        }

        //Top menu nav for tablets and 6 inch+ devices
        mDrawerMenu = (FrameLayout) findViewById(R.id.menu_container);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (mDrawerLayout != null) {
            mDrawerToggle = new ActionBarDrawerToggle(this,
                    mDrawerLayout,
                    R.string.drawer_open,
                    R.string.drawer_close) {

                /**
                 * Called when a drawer has settled in a completely open state.
                 */
                public void onDrawerOpened(View view) {
                    super.onDrawerOpened(view);
                    DeviceHelper.hideKeyboard(PrireRoActivity.this, view.getRootView());
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }

                /**
                 * Called when a drawer has settled in a completely closed state.
                 */

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }
            };


            // syncState aligns the indicator with the drawer's current open state after the
            // listener is attached.
            mDrawerLayout.addDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
        }

        // First theming uses the container theme's "instantiation_nav" directives. Later theme
        // broadcasts call themeViews() with the event theme's defaults instead.
        JsonNode directives = mThemeHelper.getContainerTheme().getNav("instantiation_nav");
        themeViews(directives);
        // Stored in the application as a "WIDTHxHEIGHT" string in density-independent units; see
        // getScreenSizeInPt.
        mApp.setScreenSizeInPt(getScreenSizeInPt());

        mMultiPanelsLayout = (MultiplePanelsLayout) findViewById(R.id.sliding_pane_layout);
        mSlidingNavPanels = (SlidingPaneLayout) findViewById(R.id.sliding_pane_navs);
        // Dual-pane layouts show the panes only while the back stack has entries.
        if (mSlidingNavPanels != null) {
            showHideSlidingPanels(mFmgr.getBackStackEntryCount() > 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(R.style.Theme_PrireRo);

        mFmgr = super.getFragmentManager();

        // If the activity is started with a non-null saved instance (that is, not the 1st app startup)
        // and the bundle contains an entry for the last nav fragment URI, let's use that to restore
        // the last nav fragment.

        boolean app1stStartUp = (savedInstanceState == null ? true : false);

        // A non-null bundle means the activity is being recreated. Only the last nav fragment URI
        // is carried over, through the application object.
        if (!app1stStartUp) {
            if (savedInstanceState.getString("last_nav_fragment_uri") != null) {
                mApp.setLastRestoredNavFragmentUri(savedInstanceState.getString("last_nav_fragment_uri"));
            }
        }

        // Passing null instead of the saved state keeps the framework from restoring the previous
        // fragments. The UI is rebuilt from scratch, and only the URI saved above is restored.
        super.onCreate(null);

        /*
         * Instantiate our proxy selector object, and override normal Proxy Selector
         */

        PrireRoProxySelector ps = new PrireRoProxySelector(ProxySelector.getDefault());
        // setDefault replaces the process-wide selector, so every connection that uses the default
        // ProxySelector goes through the wrapper, which holds the previous default.
        ProxySelector.setDefault(ps);

        PrireRoLog.v(TAG, "PrireRo activity started");
        setContentView(R.layout.activity_prirero);
        ThemeHelper themeHelper = ThemeHelper.getInstance();
        // The bundled theme must load before initUiElements, which reads the container theme.
        themeHelper.loadBundledTheme();

        initUiElements();

        // Register receivers
        registerReceiver(mBatteryReceiver, mBatteryReceiver.getIntentFilter());
        // Function targets arrive only through the in-process LocalBroadcastManager, not as system
        // broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPrireRoFunctionReceiver, mPrireRoFunctionReceiver.getIntentFilter());

        // Rethemes with the event theme's defaults on each THEME_UPDATED_ACTION, including the one
        // onConfigurationChanged sends after rebuilding the layout.
        mThemeUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                themeViews();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(mThemeUpdateReceiver, new IntentFilter("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION"));

        // Beacon permission prompts are requested by broadcast; the receiver shows an explanation
        // dialog before the system permission request.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStartBeaconServiceReceiver, new IntentFilter("com.prirero.android.RequestPermissionsAndStartBeaconServiceReceiver.START_BEACON_SERVICE"));

        // GCM registration, only when no token is known yet
        if (mApp.getGCMRegistrationToken() == null) {
            try {
                // checkDevice throws when the device cannot use GCM. That exception, and any other
                // here, is logged and the app continues without a token.
                GCMRegistrar.checkDevice(mApp.getApplicationContext());
                String cloudId = GCMRegistrar.getRegistrationId(mApp.getApplicationContext());
                // A non-empty stored id is reused as the token. An empty one triggers register,
                // which returns no id at this point.
                if (cloudId.length() > 0) {
                    // Already registered with GCM server
                    mApp.setGCMRegistrationToken(cloudId);
                } else {
                    // Register with GCM
                    GCMRegistrar.register(mApp.getApplicationContext(), CLOUD_MESSAGING_SENDER);
                }
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Something failed while attempting to register this device with Google: " + e.getMessage());
            }
        }

        // First check whether the app was opened with an activation code or an invitation
        if (!activateFromActcodeOrInvitation(getIntent())) {
            // When the launch intent has no activation data, the action bar is hidden and a splash
            // image covers the screen while DetectActivationTask looks for an activation.
            mActionBar.hide();
            addLoadingBackground();
            new DetectActivationTask() {

                @Override
                protected void onError(Throwable e) {
                    super.onError(e);
                    // On failure the login fragment is shown; on success sync starts with the
                    // detected event. Both paths remove the splash, which disappears two seconds
                    // later.
                    FragmentHelper.displayLoginFragment(mFmgr);
                    removeLoadingBackground();
                }

                @Override
                protected void onSuccess(PrireRoEvent event) {
                    CrittercismSentry.setUsername(event.getCrittercismUsername());
                    SyncFragment.startSyncFragmentWithPendingEvent(event);
                    removeLoadingBackground();
                }
            }.execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only PERMISSION_REQUEST_COARSE_LOCATION is handled; other request codes are ignored.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // An empty grantResults, which the platform returns when the request is cancelled,
                // is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                    mSmgr.startBeaconsDispatcherService();
                } else {
                    // A denial reports an error to the beacon manager and shows an informational
                    // dialog with only an OK button. The permission is not requested again here.
                    AsBeaconsManager.onInitializationError("Location permission denied");

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(trHelper.find("ibeacons.permission.limited_functionality.title"));
                    builder.setMessage(trHelper.find("ibeacons.permission.limited_functionality.message"));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate when the activity is recreated.
        outState.putString("last_nav_fragment_uri", mApp.getLastNavFragmentUri());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Each receiver is removed through the helpers, which log instead of throwing if the
        // receiver was never registered.
        unregisterPrireRoReceiver(mBatteryReceiver);
        unregisterLocalPrireRoReceiver(mPrireRoFunctionReceiver);
        unregisterLocalPrireRoReceiver(mThemeUpdateReceiver);
        unregisterLocalPrireRoReceiver(mStartBeaconServiceReceiver);

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On-show scripts run on every start, paired with the on-hide scripts in onStop.
        new AsGlobalEventHandlers().executeOnShowScripts();
        CrittercismSentry.leaveBreadcrumb("App went to the foreground");

        // Wake up the services if app is started/stated while a storage is mounted
        // To prevent issues when there is no Internet we check that as well
        if (ExternalStorageHelper.isExternalStorageMounted() && NetworkHelper.isOnline()) {
            // Removing message 0 cancels a sleep that onStop queued within the last 10 seconds. If
            // storage is unmounted or the device is offline, that queued sleep stays and still
            // runs.
            delayedSleepHandler.removeMessages(0);
            mSmgr.wakeup();
        }

        // Turns back on the beacon detection that SleepHandler stopped while the app was in the
        // background.
        if (mApp.isBeaconsBackgroundScanningStopped()) {
            AsBeaconsManager.onDetectionEnabled();
            mApp.setBeaconsBackgroundScanningStopped(false);
        }

        // Both storage dialogs are non-cancelable and have no buttons, so only code dismisses
        // them: the mount receiver or onStop.
        if (!ExternalStorageHelper.isExternalStorageMounted()) {
            getNoStorageDialog().show(getFragmentManager(), "no_sd_card");
        }

        // A mounted volume with less than MINIMUM_STORAGE free shows the insufficient-storage
        // dialog instead of the missing-storage one.
        if (ExternalStorageHelper.isExternalStorageMounted() && ExternalStorageHelper.availableSpaceOnExternalStorage() < MINIMUM_STORAGE) {
            getInsufficientStorageDialog().show(getFragmentManager(), "insufficient_storage");
        }

        // Storage broadcasts are heard only while the activity is started; onStop unregisters
        // these receivers.
        registerReceiver(mStorageEjectedReceiver, mStorageEjectedReceiver.getIntentFilter());
        registerReceiver(mStorageMountedReceiver, mStorageMountedReceiver.getIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(mBeforeStartExecutedReceiver, new IntentFilter("before_start_executed"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hide scripts run, then a sleep message is queued for DELAYED_BEFORE_SLEEP_INTERVAL. A
        // start within those 10 seconds can cancel it in onStart.
        new AsGlobalEventHandlers().executeOnHideScripts();

        // Put the services to sleep after a delay
        delayedSleepHandler.sendEmptyMessageDelayed(0, DELAYED_BEFORE_SLEEP_INTERVAL);

        // Remove receivers
        unregisterPrireRoReceiver(mStorageEjectedReceiver);
        unregisterPrireRoReceiver(mStorageMountedReceiver);
        unregisterLocalPrireRoReceiver(mBeforeStartExecutedReceiver);

        // getDialog is non-null only after the fragment has created its dialog, so dialogs never
        // shown are skipped. dismissAllowingStateLoss avoids an exception if the state is already
        // saved.
        if (getNoStorageDialog().getDialog() != null) {
            getNoStorageDialog().dismissAllowingStateLoss();
        }

        if (getInsufficientStorageDialog().getDialog() != null) {
            getInsufficientStorageDialog().dismissAllowingStateLoss();
        }

        CrittercismSentry.leaveBreadcrumb("App went to the background");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return this newest intent rather than the launch intent.
        setIntent(intent);
        super.onNewIntent(intent);

        // Notification URLs take precedence. Each is rendered and broadcast in order, and any
        // activation data in the same intent is then ignored.
        if (intent != null && intent.getStringArrayListExtra("notification_urls") != null) {
            List<String> urls = intent.getStringArrayListExtra("notification_urls");

            for (String url : urls) {
                runEvent(url);
            }
        } else {
            activateFromActcodeOrInvitation(intent);
        }
    }

    /**
     * Returns true after starting a flow, either for an activation code or for a complete
     * invitation with both token and email. An activation code wins over an invitation. False
     * means onCreate falls back to activation detection.
     */
    private boolean activateFromActcodeOrInvitation(Intent intent) {
        boolean result = true;
        String actCode = getActCodeFromIntent(intent);

        if (actCode != null) {
            SyncFragment.startSyncFragmentWithActCode(actCode, false);
        } else {
            String invitationToken = getInvitationTokenFromIntent(intent);
            String email = getEmailFromIntent(intent);
            if (invitationToken != null && email != null) {
                saveEmailAccountOpenEventList(email, invitationToken, mFmgr);
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if ((mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))) {
            return true;
        }

        // Reached only when there is no drawer toggle or the toggle ignored the item; the home/up
        // button then goes to onHomeIconTapped.
        if (item.getItemId() == android.R.id.home) {
            onHomeIconTapped();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The events-list button exists only for an active event whose manifest has no home blocks
        // config.
        if (mApp.getActiveEvent() != null && mApp.getActiveEvent().getManifest().getHomeBlocksConfig() == null) {
            // The findItem check keeps the item from being inflated twice into the same menu. Its
            // listener opens the events list from the fragment in nav_container.
            if (menu.findItem(R.id.menu_events_list) == null) {
                // Create the menu items
                getMenuInflater().inflate(R.menu.events_list_menu, menu);

                mEventListButton = menu.findItem(R.id.menu_events_list);
                mEventListButton.setTitle(trHelper.find("eventslist.title"));
                mEventListButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Fragment homeFragment = getFragmentManager().findFragmentById(R.id.nav_container);
                        new OpenEventsListFunction().execute(homeFragment, PrireRoActivity.this);
                        return true;
                    }
                });
                // Visibility is set at once, by the same rules setActionBarButton applies later.
                showEventListButton();
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mIsAppForeground is static and stays true from onResume to onPause of any instance.
        mIsAppForeground = true;

        // Loading cached etags from disk
        // TODO: Use a thread or ASyncTask if this is very time consuming.
        try {
            // ETags are loaded here and saved in onPause, both on the UI thread; an IOException is
            // only logged.
            UrlCacher.UrlETags.initFromStorage(this);
        } catch (IOException e) {
            PrireRoLog.e(TAG, "Unable to get Etag for cached files", e);
        }
    }

    @Override
    protected void onPause() {
        // The flag is cleared before the ETag save, so it is already false while the save runs.
        mIsAppForeground = false;
        // Saving generated etags to disk
        // TODO: Use a thread or ASyncTask if this is very time consuming.
        try {
            UrlCacher.UrlETags.saveToStorage(this);
        } catch (IOException e) {
            PrireRoLog.e(TAG, "Unable to save Etag for cached files", e);
        }

        super.onPause();
    }

    private void unregisterPrireRoReceiver(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Thrown when the receiver is not registered
            PrireRoLog.w(TAG, "Impossible to unregister receiver");
        }
    }

    private void unregisterLocalPrireRoReceiver(BroadcastReceiver receiver) {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Thrown when the receiver is not registered
            PrireRoLog.w(TAG, "Impossible to unregister receiver");
        }

    }

    /**
     * With a drawer, the button is visible exactly while the drawer is open. Without one, it is
     * visible only when the back stack is empty. Nothing happens until onCreateOptionsMenu has
     * created the item.
     */
    protected void showEventListButton() {
        if (mEventListButton != null) {
            if (mDrawerLayout != null) {
                // With a drawer, the button is only visible while the drawer is open
                mEventListButton.setVisible(isNavDrawerOpen());
            } else if (getFragmentManager().getBackStackEntryCount() == 0) {
                mEventListButton.setVisible(true);
            } else {
                mEventListButton.setVisible(false);
            }
        }
    }

    /**
     * With a drawer, any fullscreen view turns off the drawer indicator so the home button shows
     * the up arrow. Without a drawer, the up arrow follows the back stack: one entry shows it and
     * zero entries hide it.
     */
    public void setActionBarButton() {
        if (mDrawerToggle != null) {
            if (getFullscreenView() != null) {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
            } else {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            }
        } else {
            showEventListButton();
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                showBackButton();
            } else {
                hideBackButton();
            }
        }
    }

    private void hideMainToolbarIfLocked() {
        // Hides the toolbar when a fragment tagged event_lock_fragment is present and otherwise
        // leaves its visibility unchanged.
        Fragment lockFragment = getFragmentManager().findFragmentByTag("event_lock_fragment");
        if (lockFragment != null) {
            getMainToolbar().setVisibility(View.GONE);
        }
    }

    public void hideBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    public void showBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    @Override
    public FragmentManager getFragmentManager() {
        // Returns the framework manager cached in mFmgr. It is filled on first use, so calls made
        // before onCreate assigns it still get the same instance.
        if (mFmgr == null) {
            mFmgr = super.getFragmentManager();
        }

        return mFmgr;
    }

    public void closeNavDrawer() {
        if (mDrawerLayout != null) {
            // closeDrawer needs the drawer's child view; mDrawerMenu is the menu_container frame
            // bound in initUiElements.
            mDrawerLayout.closeDrawer(mDrawerMenu);
        }
    }

    public boolean isNavDrawerOpen() {
        // Without a drawer layout this is always false, so onBackPressed never treats a press as
        // closing a drawer.
        return mDrawerLayout == null ? false : mDrawerLayout.isDrawerOpen(mDrawerMenu);
    }



    public void removeBackPressedListener(BackPressedListener backPressedListener) {
        // ArrayList.remove drops only the first matching occurrence; a listener that was never
        // registered is ignored.
        mBackPressedListeners.remove(backPressedListener);
    }

    public void registerBackPressedListener(BackPressedListener backPressedListener) {
        mBackPressedListeners.add(backPressedListener);
    }

    public Toolbar getMainToolbar() {
        return mMainToolbar;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void themeViews() {
        // Uses the event theme's defaults, unlike the first theming in initUiElements.
        themeViews(ThemeHelper.getInstance().getEventTheme().getDefault());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void themeViews(JsonNode defaultDirectives) {
        // Status bar coloring is applied only on Lollipop and later.
        if (DeviceHelper.isLollipop()) {
            Themer.themeStatusBar("status_bar", this, defaultDirectives);
        }

        ActionBar bar = getSupportActionBar();

        if(bar != null) {
            Themer.themeActionBar("navigation_bar", bar, defaultDirectives);
            // The title view is looked up first by the app's own id, then by the platform's
            // action_bar_title id. If neither exists, the title is left unthemed.
            TextView actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
            if (actionBarTitle == null) {
                int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
                actionBarTitle = (TextView) findViewById(titleId);
            }

            if (actionBarTitle != null) {
                Themer.themeTextView("title", actionBarTitle, defaultDirectives.path("navigation_bar"));
            }

            // In dual-pane mode the second frame's toolbar background is themed like the
            // navigation bar, and before Lollipop a separate border view is also made visible.
            if (mApp.isDualPanes()) {
                FrameLayout bgSecondFrameToolbar = (FrameLayout) findViewById(R.id.bg_second_frame_toolbar);
                Themer.themeBackgroundView("navigation_bar", bgSecondFrameToolbar, defaultDirectives);
                if (!DeviceHelper.isLollipop()) {
                    findViewById(R.id.second_frame_border).setVisibility(View.VISIBLE);
                }
            }

            // The loading view is themed here only if it already exists; showDefaultLoadingView
            // themes it when creating it.
            if(mDefaultLoadingView != null) {
                Themer.themeEndlessProgressWheel("navigation_bar", mDefaultLoadingView.getProgressBar(), defaultDirectives);
            }
        }
    }

    public MultiplePanelsLayout getMultiPanelsLayout() {
        return mMultiPanelsLayout;
    }

    public SlidingPaneLayout getSlidingNavPanels() {
        return mSlidingNavPanels;
    }

    private void addLoadingBackground() {
        // The splash view is created once and inserted at index 0, so it sits behind every other
        // child of activity_container. Later calls only reset its image.
        if (mBackgroundImage == null) {
            ViewGroup container = (ViewGroup) findViewById(R.id.activity_container);
            mBackgroundImage = new FullScreenSplashImage(this);
            mBackgroundImage.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mBackgroundImage.setScaleType(ImageView.ScaleType.MATRIX);
            container.addView(mBackgroundImage, 0);
        }

        // The image file name depends on the device class and is resolved against the container
        // theme.
        String s = mApp.isTablet() ? "background_tablet.png" : "background_phone.png";
        mThemeHelper.setBackgroundImage(s, mBackgroundImage, mThemeHelper.getContainerTheme());
    }

    private void removeLoadingBackground() {
        // Remove the splash image after a short delay
        if (mBackgroundImage != null) {
            final ViewGroup container = (ViewGroup) findViewById(R.id.activity_container);
            // The removal runs two seconds later on the container's queue. It reads
            // mBackgroundImage at that moment, then clears it so addLoadingBackground would build
            // a fresh view.
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    container.removeView(mBackgroundImage);
                    mBackgroundImage = null;
                }
            }, TimeUnit.SECONDS.toMillis(2));
        }
    }

    protected DialogFragment getNoStorageDialog() {
        if (mNoStorageDialog == null) {
            // setRetainInstance keeps the fragment across configuration changes. Clearing the
            // dismiss message in onDestroyView stops the retained dialog from being dismissed when
            // its view is torn down during that change.
            mNoStorageDialog = new DialogFragment() {
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    setRetainInstance(true);
                    return new AlertDialog.Builder(PrireRoActivity.this)
                            .setTitle(TrHelper.getInstance().find("general.sd_card_missed"))
                            .setMessage(TrHelper.getInstance().find("general.insert_sd_card"))
                            .setIcon(R.drawable.ic_report_problem_grey600_48dp)
                            .create();
                }

                @Override
                public void onDestroyView() {
                    if (getDialog() != null && getRetainInstance())
                        getDialog().setDismissMessage(null);
                    super.onDestroyView();
                }
            };
            // Not cancelable and without buttons, so the user cannot dismiss it;
            // StorageMountedReceiver and onStop do that.
            mNoStorageDialog.setCancelable(false);
        }
        return mNoStorageDialog;
    }

    protected DialogFragment getInsufficientStorageDialog() {
        if (mInsufficientStorageDialog == null) {
            // Same retained, non-cancelable pattern as the no-storage dialog, with the
            // insufficient-storage texts.
            mInsufficientStorageDialog = new DialogFragment() {
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    setRetainInstance(true);
                    return new AlertDialog.Builder(PrireRoActivity.this)
                            .setTitle(TrHelper.getInstance().find("general.insufficient_storage"))
                            .setMessage(TrHelper.getInstance().find("general.insufficient_storage_text"))
                            .setIcon(R.drawable.ic_report_problem_grey600_48dp)
                            .create();
                }

                @Override
                public void onDestroyView() {
                    if (getDialog() != null && getRetainInstance())
                        getDialog().setDismissMessage(null);
                    super.onDestroyView();
                }
            };
            mInsufficientStorageDialog.setCancelable(false);
        }
        return mInsufficientStorageDialog;
    }

    protected String getScreenSizeInPt() {
        // This is valid for all views in my activity
        Display display = getWindowManager().getDefaultDisplay();
        // Pixel sizes are divided by the display density and truncated. Example: 1080x1920 pixels
        // at density 3.0 give "360x640"; at density 2.625 they give "411x731", from 411.43 and
        // 731.43.
        DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics(metrics);

        float density = getResources().getDisplayMetrics().density;

        int dpHeight = (int) (metrics.heightPixels / density);
        int dpWidth = (int) (metrics.widthPixels / density);

        return dpWidth + "x" + dpHeight;
    }

    protected void onHomeIconTapped() {
        // Three cases in priority order. With a fullscreen view the tap acts as back, after hiding
        // the keyboard. With sliding panes it closes them and clears the stack. Otherwise it just
        // clears the back stack.
        if (getFullscreenView() != null) {
            if (getCurrentFocus() != null)
                DeviceHelper.hideKeyboard(PrireRoActivity.this, getCurrentFocus());

            onBackPressed();
        }
        else if(mSlidingNavPanels != null) {
            closePanelsLayoutAndEmptyBackStack();
        }
        else {
            emptyFragmentsBackStack();
        }
    }

    /**
     * Removes all fragments from the back stack and apply BackStackChangedListeners to update screens
     */
    private void emptyFragmentsBackStack() {
        FragmentHelper.clearFragmentsBackStackLazy(mFmgr);
    }

    /**
     * Removes all fragments from the back stack on the next animation frame and apply BackStackChangedListeners to update screens
     */
    private void emptyFragmentsBackStackAfterAnimation() {
        // Runs the clear on the panes' next animation frame rather than immediately; without
        // sliding panes nothing is posted.
        if (mSlidingNavPanels != null) {
            ViewCompat.postOnAnimation(mSlidingNavPanels, new Runnable() {
                @Override
                public void run() {
                    emptyFragmentsBackStack();
                }
            });
        }
    }

    public View getFullscreenView() {
        // Returns the last child of fullscreen_container, the one drawn on top, or null when the
        // container is empty. The default loading view, once added, is such a child, so it counts
        // here too.
        ViewGroup content = (ViewGroup) findViewById(R.id.fullscreen_container);

        View fullscreenView = null;
        if (content.getChildCount() > 0)
            fullscreenView = content.getChildAt(content.getChildCount() - 1);

        return fullscreenView;
    }

    public void runEvent(String event) {
        // The event string is rendered as a Mustache template with a new RenderValues. Any render
        // or broadcast failure is logged and that event is dropped.
        RenderValues rm = new RenderValues();
        try {
            String target = MustacheHelper.execute(event, rm);

            // The intent carries no category, and PrireRoFunctionReceiver's filter still matches
            // it and executes the target.
            Intent intent = new Intent(EXECUTE_PRIRERO_FUNCTION);
            intent.putExtra("target", target);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to execute target!", e);
        }
    }

    protected void setScreenSize() {
        // This is valid for all views in my activity
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // Stores raw pixels; getScreenSizeInPt derives the density-independent size separately.
        display.getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;
    }

    public void showDefaultLoadingView() {
        // The loading view is created and themed once, then reused. Each call adds it to
        // fullscreen_container and brings it to the front.
        if (mDefaultLoadingView == null) {
            mDefaultLoadingView = new LoadingView(this);
            JsonNode defaultDirectives = ThemeHelper.getInstance().getEventTheme().getDefault();
            Themer.themeEndlessProgressWheel("navigation_bar", mDefaultLoadingView.getProgressBar(), defaultDirectives);
        }

        ViewGroup fullscreenContainer = (ViewGroup) findViewById(R.id.fullscreen_container);
        if (fullscreenContainer != null) {
            fullscreenContainer.addView(mDefaultLoadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            fullscreenContainer.bringChildToFront(mDefaultLoadingView);
        }
    }

    public void hideDefaultLoadingView() {
        // Only detaches the view; the instance is kept for the next show.
        if (mDefaultLoadingView != null) {
            ViewGroup fullscreenContainer = (ViewGroup) findViewById(R.id.fullscreen_container);
            if (fullscreenContainer != null) {
                fullscreenContainer.removeView(mDefaultLoadingView);
            }
        }
    }

    public boolean isEnumHomeVisible() {
        return mIsEnumHomeVisible;
    }

    public void setEnumHomeVisible(boolean isHomeVisible) {
        mIsEnumHomeVisible = isHomeVisible;
    }

    /**
     * No-op without sliding panes. Otherwise the panes are hidden after 100 ms and the back stack
     * is cleared on the next animation frame.
     */
    public void closePanelsLayoutAndEmptyBackStack() {
        if (mSlidingNavPanels != null) {
            showHideSlidingPanels(false);
            emptyFragmentsBackStackAfterAnimation();
        }
    }

    public void openSlidingPanes() {
        // Only mMultiPanelsLayout is checked, so these expect mSlidingNavPanels to be bound
        // whenever it is; initUiElements takes both from the same layout.
        if (mMultiPanelsLayout != null) {
            mMultiPanelsLayout.openPane();
            mSlidingNavPanels.openPane();
        }
    }

    public void closeSlidingPanes() {
        if (mMultiPanelsLayout != null) {
            mMultiPanelsLayout.closePane();
            mSlidingNavPanels.closePane();
        }
    }

    public void showHideSlidingPanels(boolean show) {
        if (show) {
            showSlidingPanels();
        } else {
            hideSlidingPanels();
        }
    }

    /**
     * Visibility changes are posted 100 ms later on the panes' own queue. A hide and a show issued
     * close together therefore apply in call order.
     */
    private void hideSlidingPanels() {
        if (mSlidingNavPanels != null) {
            mSlidingNavPanels.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mSlidingNavPanels.setVisibility(View.GONE);
                }
            }, 100);
        }
    }

    private void showSlidingPanels() {
        if (mSlidingNavPanels != null) {
            mSlidingNavPanels.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mSlidingNavPanels.setVisibility(View.VISIBLE);
                    // The back stack is counted when the runnable runs, not when it was posted.
                    // Exactly one entry also opens the multi-panel pane.
                    if (mFmgr.getBackStackEntryCount() == 1) {
                        mMultiPanelsLayout.openPane();
                    }
                }
            }, 100);
        }
    }

    public static String getActCodeFromIntent(Intent intent) {
        String actCode = null;
        if (null != intent) {
            try {
                if (null != intent.getData()) {
                    Uri url = Uri.parse(intent.getData().toString());
                    PrireRoLog.v(TAG, "Caught uri: " + url.toString());
                    // Any exception while parsing is logged and yields null. An example is the
                    // null authority of an opaque URI like "prirero:act".
                    actCode = mApp.getAppActivationScheme().equals(url.getScheme())
                            || "prirero".equals(url.getScheme())
                            ? (url.getAuthority().equals("act") && null != url.getQuery()) ? url.getQuery().toUpperCase() : null
                            : null;
                }
            } catch (Exception e) {
                PrireRoLog.d(TAG, "Unable to parse activation code from intent data", e);
            }
        }
        return actCode;
    }

    public static String getInvitationTokenFromIntent(Intent intent) {
        String invitationToken = null;
        if (null != intent && null != intent.getData()) {
            Uri url = Uri.parse(intent.getData().toString());
            invitationToken = mApp.getAppActivationScheme().equals(url.getScheme())
                    || "prirero".equals(url.getScheme())
                    ? ("invite".equals(url.getAuthority()) && null != url.getQueryParameter("invitationToken")) ? url.getQueryParameter("invitationToken") : null
                    : null;
        }
        return invitationToken;
    }

    /**
     * Applies the same scheme and authority checks as the token parser;
     * activateFromActcodeOrInvitation uses the invitation only when both values are non-null.
     */
    public static String getEmailFromIntent(Intent intent) {
        String email = null;
        if (null != intent && null != intent.getData()) {
            Uri url = Uri.parse(intent.getData().toString());
            email = mApp.getAppActivationScheme().equals(url.getScheme())
                    || "prirero".equals(url.getScheme())
                    ? ("invite".equals(url.getAuthority()) && null != url.getQueryParameter("email")) ? url.getQueryParameter("email") : null
                    : null;
        }
        return email;
    }

    public static void saveEmailAccountOpenEventList(final String email, final String token, final FragmentManager fragmentManager) {
        // A null token does nothing. The account is stored on the background thread, and a
        // LocalDbException there is printed and swallowed instead of propagating.
        if (token != null) {
            new SimpleTask() {

                @Override
                protected void doInBackground() throws Exception {
                    try {
                        MeDocument.getMeDocument().storeEmailAccount(email, token);
                    } catch (LocalDbTask.LocalDbException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onSuccess() {
                    // Whatever fragment occupies fullscreen_container is replaced by an events
                    // pager set to show invitations for the new account. commitAllowingStateLoss
                    // lets the commit through even after the activity state is saved.
                    Fragment fragment = fragmentManager.findFragmentById(R.id.fullscreen_container);
                    Fragment eventsInvitationsPagerFragment = new EventsInvitationsPagerFragment();

                    Bundle args = new Bundle();
                    args.putBoolean("show_invitations", true);
                    args.putString("new_account", email);
                    eventsInvitationsPagerFragment.setArguments(args);

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    if (fragment != null) {
                        transaction.remove(fragment);
                    }
                    transaction.add(R.id.fullscreen_container, eventsInvitationsPagerFragment, "events");
                    transaction.commitAllowingStateLoss();

                }
            }.execute();
        }
    }

    /**
     * Returning true consumes the back press; onBackPressed asks listeners in registration order.
     */
    public interface BackPressedListener {
        boolean onBackPressed();
    }

    /**
     * Dismisses the missing-storage dialog and wakes the services as soon as a volume is mounted.
     */
    public class StorageMountedReceiver extends BroadcastReceiver {

        protected IntentFilter mIntentFilter;

        public StorageMountedReceiver() {
            mIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            // Media broadcasts carry a file: URI as data, and a filter with no data scheme does
            // not match intents that have data, so the scheme is needed.
            mIntentFilter.addDataScheme("file");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Be sure the dialog disappears
            try {
                getNoStorageDialog().dismiss();
            } catch (Exception e) {
                // The dialog may not be showing
            }
            // Runs whether or not the dismiss succeeded.
            mSmgr.wakeup();
        }

        public IntentFilter getIntentFilter() {
            return mIntentFilter;
        }
    }

    class StorageEjectedReceiver extends BroadcastReceiver {

        protected final IntentFilter mIntentFilter;

        public StorageEjectedReceiver() {
            mIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
            mIntentFilter.addDataScheme("file");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Services sleep at once, without the delay onStop uses, and the dialog is shown under
            // a different tag than in onStart.
            mSmgr.sleep();
            getNoStorageDialog().show(getFragmentManager(), "sd_card_ejected");
        }

        public IntentFilter getIntentFilter() {
            return mIntentFilter;
        }
    }

    protected class RequestPermissionsAndStartBeaconServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Explains the need first. The system permission request is made only when this dialog
            // is dismissed, whether through OK or by backing out.
            AlertDialog.Builder builder = new AlertDialog.Builder(PrireRoActivity.this);
            builder.setTitle(trHelper.find("ibeacons.permission.required.title"));
            builder.setMessage(trHelper.find("ibeacons.permission.required.message"));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @TargetApi(Build.VERSION_CODES.M)
                public void onDismiss(DialogInterface dialog) {
                    PrireRoActivity.this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                }
            });
            builder.show();

            // Records that a request has been made; the flag is written only on the first call,
            // because later calls find it already true.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrireRoActivity.this);
            boolean locationPermissionRequested = prefs.getBoolean("location_permission_requested", false);
            if (!locationPermissionRequested) {  // First call
                prefs.edit().putBoolean("location_permission_requested", true).apply();
            }
        }
    }

    // Marks the active event's before-start navs executed once the last of them has been closed.
    // It is registered only while the activity is started, so navs destroyed along with the
    // activity count as left open and show again on the next start.
    protected class BeforeStartExecutedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PrireRoEvent event = mApp.getActiveEvent();
            if (event == null) return;
            // With an empty before-start list, the first broadcast marks the event executed.
            // Otherwise any nav still found as a fragment under its id tag returns early.
            for (String id : event.getBeforeStarts()) {
                if (getFragmentManager().findFragmentByTag(id) != null) return;
            }
            event.setBeforeStartExecuted(true);
        }
    }

    // Executes PrireRo function targets broadcast within the app
    protected class PrireRoFunctionReceiver extends BroadcastReceiver {
        protected IntentFilter mIntentFilter;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String target = intent.getStringExtra("target");

                // Functions run against the fragment in nav_container, falling back to
                // home_container; frg stays null if neither holds one.
                Fragment frg = getFragmentManager().findFragmentById(R.id.nav_container);
                if (frg == null)
                    frg = getFragmentManager().findFragmentById(R.id.home_container);

                // Parse failures, a null target and execution errors are all caught and logged, so
                // one bad target does not stop later broadcasts.
                PrireRoUri.parse(target).getFunction().execute(frg, PrireRoActivity.this);
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Unable to execute prirero function!", e);
            }
        }

        public IntentFilter getIntentFilter() {
            if (mIntentFilter == null) {
                mIntentFilter = new IntentFilter(EXECUTE_PRIRERO_FUNCTION);
                // Intents without a category match as well; with the package name as a category,
                // so do intents that carry it.
                mIntentFilter.addCategory(mApp.getPackageName());
            }

            return mIntentFilter;
        }
    }

    protected class BatteryReceiver extends BroadcastReceiver {
        protected IntentFilter mIntentFilter;
        protected boolean mFirstUpdate = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100); //Fallback wouldn't be needed most likely
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0); //Fallback wouldn't be needed most likely

            // Example: level 57 at scale 100 gives 5.7, and level 3 at scale 4 gives 7.5. The
            // float literal is widened to double before dividing, so nothing is truncated. A scale
            // of 0 gives Infinity, or NaN when the level is also 0.
            double scaledLevel = ((double) level * 10.0f) / scale;

            PrireRoLog.v(TAG, "Battery status broadcast received ::: " + "level: " + level +
                    " scale: " + scale + " normalized: " + scaledLevel);

            mApp.setBatteryLevel(scaledLevel); //Scale level to be between 0-10.0

            // Status and plugged fall back to the previously stored values when the extra is
            // missing.
            mApp.setBatteryStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    mApp.getBatteryStatus()));
            mApp.setBatteryPlugged(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
                    mApp.getBatteryPlugged()));

            // ACTION_BATTERY_CHANGED is sticky, so the first call comes right after registration
            // in onCreate and starts the device-status loop. Each new activity instance sends one
            // more immediate update.
            if (mFirstUpdate) {
                PrireRoLog.v(TAG, "Sending first device status request");
                mDeviceStatusHandler.sendEmptyMessage(UPDATE_DEVICE_STATUS);
                mFirstUpdate = false;
            }
        }

        public IntentFilter getIntentFilter() {
            if (mIntentFilter == null) {
                mIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // The category is added to the battery filter as well; the system broadcast carries
                // no category, so it still matches.
                mIntentFilter.addCategory(mApp.getPackageName());
            }

            return mIntentFilter;
        }

    }

    /**
     * Static and shared by all instances. Each update removes any pending update and queues the
     * next one DEVICE_STATUS_UPDATE_DELAY ms later, so after each update exactly one refresh stays
     * queued.
     */
    protected static class DeviceStatusHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_DEVICE_STATUS) {
                // Update the document with new reading
                DeviceStatus.updateDeviceStatusDocument();

                removeMessages(UPDATE_DEVICE_STATUS);
                sendEmptyMessageDelayed(UPDATE_DEVICE_STATUS, DEVICE_STATUS_UPDATE_DELAY);
            }
        }
    }

    /**
     * Runs DELAYED_BEFORE_SLEEP_INTERVAL after onStop unless onStart removed the message first.
     */
    static class SleepHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // While the active event's initial load is incomplete, the sleep is retried every 10
            // seconds until the load completes or onStart cancels it.
            if (mApp.getActiveEvent() != null && !mApp.getActiveEvent().isInitialLoadCompleted()) {
                // when we have activated event and replication still running
                PrireRoLog.d(TAG, "Event is replicating, delay sleep");
                delayedSleepHandler.sendEmptyMessageDelayed(0, DELAYED_BEFORE_SLEEP_INTERVAL);
            } else {
                ServiceManager serviceManager = ServiceManager.getInstance();
                serviceManager.sleep();

                // Stop triggering and scanning for beacons in the background
                boolean backgroundBeaconScanningAllowed = PreferenceManager
                        .getDefaultSharedPreferences(mApp)
                        .getBoolean("beacons_background_scanning", true);

                // The preference defaults to true, so detection stops only when background
                // scanning was turned off and the dispatcher is running. The flag set here lets
                // onStart turn detection back on.
                if (!backgroundBeaconScanningAllowed && serviceManager.isBeaconsDispatcherStarted()) {
                    AsBeaconsManager.onDetectionDisabled();
                    mApp.setBeaconsBackgroundScanningStopped(true);
                }
            }
        }
    }
}
