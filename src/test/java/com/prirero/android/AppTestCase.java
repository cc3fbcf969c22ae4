package com.prirero.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import com.prirero.android.api.DirectoryService;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.SyncFragment;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.services.BeaconsDispatcherService;
import com.prirero.android.services.NotificationService;
import com.prirero.android.services.ReplicationService;
import com.prirero.android.utils.RenderValues;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Map;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import prirero.node.NodeServer;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Runs the app against the node stand-in: the directory-service override points at it, and
 * binding one of the app's services hands back the real service's binder, as a device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected NodeServer mNode;
    protected PrireRoActivity mActivity;

    @Before
    public void startNode() throws Exception {
        mNode = new NodeServer(0, new File("stubs/node/data"));
        // Set before any activity starts, so the app's first directory-service request reaches
        // this server.
        DirectoryService.setCustomDsUrl(mNode.getDsUrl());
        Application app = RuntimeEnvironment.getApplication();
        // a device with its storage mounted and 4 GB free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 << 20 = 1,048,576 blocks, all free and available; at 4096 bytes a block that is 4 GiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Each service is created once, and its binder is registered for its intent, so the app's
        // bindService calls receive that binder.
        for (Class<? extends Service> type : new Class[]{ReplicationService.class, NotificationService.class, BeaconsDispatcherService.class}) {
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    @After
    public void stopNode() {
        // Stopped after every test, so each test starts its own server.
        mNode.stop();
    }

    protected PrireRoActivity startApp() throws Exception {
        // setup() runs create, start, resume and visible; idle() then lets the posted start-up
        // work run.
        mActivity = Robolectric.buildActivity(PrireRoActivity.class).setup().get();
        idle();
        return mActivity;
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Up to 1800 tries 50 ms apart, about 90 s. The sleeps give the app's worker threads time
        // to post their results.
        for (int i = 0; i < 1800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        // One more check, so a condition met during the last sleep still passes.
        assertTrue("timed out waiting for " + what, condition.call());
    }

    protected void idle() throws Exception {
        // Ten rounds with 20 ms sleeps, about 200 ms, for work posted from other threads to reach
        // the main looper and run.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected Fragment fragment(String tag) {
        return mActivity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Opens a nav doc as its events do: a prirero://nav function URL run through the activity. */
    protected NavFragment<?> openNav(String navId) throws Exception {
        // The id goes into the JSON unescaped, so it must not contain quotes or backslashes.
        NavEventsUtils.runAction("prirero://nav?{\"id\":\"" + navId + "\"}", new RenderValues());
        // Also waits for the view: the fragment is found by tag before its view exists.
        waitFor(navId, () -> fragment(navId) != null && fragment(navId).getView() != null);
        return (NavFragment<?>) fragment(navId);
    }

    /** Whether the screen shows (visible) a view whose text contains this. */
    protected static boolean shows(View screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Text matching is a case-insensitive "contains".
        screen.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Taps the row at this position of a list screen. */
    protected static void clickRow(View screen, int position) {
        // getChildAt counts from the first row laid out, so it matches the position only while the
        // list is scrolled to the top.
        ListView list = ((StickyListHeadersListView) screen.findViewById(R.id.list)).getWrappedList();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** Taps the side menu's row with this title, once the menu shows it: that runs the row's function URL. */
    protected void clickMenuRow(String title) throws Exception {
        // An array so the lambda can set it; -1 means not found yet.
        final int[] row = {-1};
        waitFor("the menu row " + title, () -> {
            Fragment menu = fragment("spotman");
            ListView list = menu == null || menu.getView() == null ? null : ((StickyListHeadersListView) menu.getView().findViewById(R.id.list)).getWrappedList();
            for (int i = 0; list != null && i < list.getCount(); i++) {
                // Each item is a pair whose second holds the row's fields. If titles repeat, the
                // last match wins.
                if (title.equals(((Pair<?, Map<?, ?>>) list.getItemAtPosition(i)).second.get("title"))) row[0] = i;
            }
            return row[0] >= 0;
        });
        ListView list = ((StickyListHeadersListView) fragment("spotman").getView().findViewById(R.id.list)).getWrappedList();
        list.performItemClick(list.getChildAt(row[0]), row[0], list.getItemIdAtPosition(row[0]));
        idle();
    }

    /** Activates the event by code and waits for the first sync to open its home screen. */
    protected void activateAndSync(String code) throws Exception {
        SyncFragment.startSyncFragmentWithActCode(code, true);
        // The home screen present and the sync screen gone mark the end of the first sync.
        waitFor("the event's home screen", () -> fragment("home") != null && fragment("sync") == null);
    }

    /** The login screen's activation page of that "type", paging the pager on until it shows. */
    protected View activationPage(final String type) throws Exception {
        final View[] page = new View[1];
        waitFor("the " + type + " activation page", () -> {
            Fragment login = fragment("login");
            ViewPager pager = login == null || login.getView() == null ? null : (ViewPager) login.getView().findViewById(R.id.activation_pager);
            // Before the adapter is set there are no pages to look at.
            if (pager == null || pager.getAdapter() == null) return false;
            for (Fragment f : login.getChildFragmentManager().getFragments()) {
                // Only pages with a view are checked. A page's type is read from its "page"
                // argument map.
                if (f.getView() != null && type.equals(((Map<?, ?>) f.getArguments().getSerializable("page")).get("type"))) page[0] = f.getView();
            }
            // The pager keeps only pages near the current one, so it moves on one page per try
            // until a page of that type is created.
            if (page[0] == null) pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            return page[0] != null;
        });
        return page[0];
    }
}
