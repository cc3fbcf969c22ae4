/*
 * Wraps a subclass layout in an optional per-fragment toolbar, keeps the action bar title, sliding
 * panels and nav menu in step with the back stack, and runs navigation events. Subclasses call
 * inflateFragmentView while creating their view; it stores the toolbar it builds in mFrgToolbar,
 * and later toolbar lookups go through getFragmentToolbar, which returns that toolbar only in dual
 * panes and otherwise the activity's main toolbar. Each options-menu build refreshes panels,
 * toolbar visibility and the title, then calls the subclass's setNavMenu. A registered
 * CoreFragmentListener hears of each view creation and of destruction, and back-press registration
 * is undone in onStop.
 */
package com.prirero.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.NavEvent;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;

public abstract class CoreFragment extends Fragment implements PrireRoActivity.BackPressedListener {
	/**
	 * Shared by every instance; static finals are read once, when the class is initialized.
	 */
	protected static final PrireRoApplication mApp               = PrireRoApplication.getInstance();
    protected static final ServiceManager    mSmgr              = ServiceManager.getInstance();
    protected static final TrHelper          mTrHelper          = TrHelper.getInstance();
    protected static final ThemeHelper       mThemeHelper       = ThemeHelper.getInstance();

    protected static final String TAG = CoreFragment.class.getSimpleName();
    /**
     * A back stack entry whose name ends with this suffix is treated as a filter screen by
     * showSlidingPanels.
     */
    public static final String FILTER_SUFFIX = "-filter";

    private CoreFragmentListener coreFragmentListener;

	/**
	 * Set by registerBackPressedListener and checked in onStop to decide whether the listener must
	 * be removed.
	 */
	protected boolean mBackPressedListenerRegistered;

	protected Toolbar mFrgToolbar;
    /**
     * Decides whether inflateFragmentView wraps the layout with a toolbar; setOwnToolbar can only
     * keep it true on tablets.
     */
    private boolean mOwnToolbar = true;

	@MainThread
	public PrireRoActivity getPrireRoActivity() {
		// The cast assumes the host is a PrireRoActivity; when the fragment is detached
		// getActivity gives null and so does this.
		return (PrireRoActivity) super.getActivity();
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // These run on every options-menu build; setNavMenu comes after setTitle, which resets the
        // title to empty, so a title set by a subclass in setNavMenu is not overwritten.
        showSlidingPanels();// hide sliding panels for fullscreen fragments
        setFragmentToolbarVisibility();
        setTitle();
        setNavMenu();
    }

    protected View inflateFragmentView(LayoutInflater inflater, ViewGroup container, int layoutId){
        // A fragment placed in the fullscreen container hides the sliding panels as soon as its
        // view is built.
        if (container != null && container.getId() == R.id.fullscreen_container) {
            getPrireRoActivity().showHideSlidingPanels(false);
        }

        View view;
        // The wrapper RelativeLayout is returned unattached, with the toolbar at the top and the
        // subclass layout below it filling the rest.
        if (mOwnToolbar) {
            RelativeLayout rl = new RelativeLayout(getActivity());
            view = rl;
            view.setId(R.id.fragment_toolbar_layout_id);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Inflated with a null parent, so the root's XML layout params are dropped; the
            // branches below set them explicitly.
            mFrgToolbar = (Toolbar) inflater.inflate(R.layout.toolbar_fragment, null);
            mFrgToolbar.setId(R.id.fragment_toolbar_id);

            // In the second nav pane of dual panes the toolbar spans the full width and is themed
            // as a navigation bar from the event theme's defaults; anywhere else it is wrap-sized,
            // right-aligned and transparent.
            if (container != null && mApp.isDualPanes() && container.getId() == R.id.nav_container2) {
                RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                mFrgToolbar.setLayoutParams(tp);
                JsonNode directives = ThemeHelper.getInstance().getEventTheme().getDefault();
                Themer.themeToolbar("navigation_bar", mFrgToolbar, directives);
            }
            else {
                RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mFrgToolbar.setLayoutParams(tp);
                mFrgToolbar.setBackgroundColor(Color.TRANSPARENT);
            }
            rl.addView(mFrgToolbar);

            View fragmentView = inflater.inflate(layoutId, null);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // BELOW needs the toolbar's id, which is why setId is called on the toolbar before
            // this.
            lp.addRule(RelativeLayout.BELOW, mFrgToolbar.getId());
            fragmentView.setLayoutParams(lp);
            rl.addView(fragmentView);

            // Hides the new toolbar right away unless the app is in dual panes.
            setFragmentToolbarVisibility();
        }
        else {
            // Without an own toolbar the layout is inflated plainly and mFrgToolbar is left
            // untouched.
            view = inflater.inflate(layoutId, container, false);
        }

        return view;
    }

    /**
     * Called at the end of each onCreateOptionsMenu so subclasses can set up the action bar and
     * menu.
     */
    public abstract void setNavMenu();

    public void setCoreFragmentListener(CoreFragmentListener coreFragmentListener) {
        this.coreFragmentListener = coreFragmentListener;
	}

    /**
     * Sets the flag so onStop knows to unregister. Calling this after the fragment is detached
     * fails, because getPrireRoActivity would return null.
     */
    protected void registerBackPressedListener() {
        this.mBackPressedListenerRegistered = true;
        getPrireRoActivity().registerBackPressedListener(this);
    }

    /**
     * Handle back press when in Fragment
     *
     * @return true if the event has been handled otherwise false
     */
	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

		/* On small tablets, detach the view from its parent */
        if (getResources().getBoolean(R.bool.small_tablet) && getView() != null && getView().getParent() != null)
            ((ViewGroup)getView().getParent()).removeView(getView());
    }

    @Override
    public void onDestroy() {
        // The listener is told before super.onDestroy runs.
        if(coreFragmentListener != null){
            coreFragmentListener.onFragmentDestroyed(this);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // By default the instance is retained across configuration changes and takes part in the
        // options menu; subclasses can call the overloads to turn either off.
        onCreate(savedInstanceState, true);
    }

    public void onCreate(Bundle savedInstanceState, boolean retainInstance) {
        onCreate(savedInstanceState, retainInstance, true);
    }

    public void onCreate(Bundle savedInstanceState, boolean retainInstance, boolean hasMenu) {
        super.onCreate(savedInstanceState);
        setRetainInstance(retainInstance);
        setHasOptionsMenu(hasMenu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires each time a view is created, so a retained fragment can report itself more than
        // once.
        if(coreFragmentListener != null) { coreFragmentListener.onFragmentCreated(this); }
    }

	@Override
	public void onStop() {
		// Only removes a listener that registerBackPressedListener added.
		if(mBackPressedListenerRegistered)
			getPrireRoActivity().removeBackPressedListener(this);
		super.onStop();
	}

    public ActionBar getActionBar() {
        // Null when the fragment is detached or the activity has no support action bar.
        return getPrireRoActivity() == null ? null : getPrireRoActivity().getSupportActionBar();
    }

    public interface CoreFragmentListener {
        void onFragmentCreated(CoreFragment coreFragment);
        void onFragmentDestroyed(CoreFragment coreFragment);
    }

    public ServiceManager getServiceManager() {
        return mSmgr;
    }

    public TrHelper getTrHelper(){
        return mTrHelper;
    }

    public ThemeHelper getThemeHelper(){
        return mThemeHelper;
    }

    public void executeEvents(List<NavEvent> events, RenderValues rv){
        executeEvents(events, null, rv);
    }

    /**
     * For each non-null event whose type matches (any type when targetEventType is null), the
     * target is rendered with rv through Mustache, parsed as a PrireRoUri, and its function run
     * with this fragment and activity; a failing event is logged and the loop goes on, so with
     * three events where the second throws, the first and third still run.
     */
    public void executeEvents(List<NavEvent> events, NavEvent.NavEventType targetEventType, RenderValues rv){
        if (events != null) {

            for (NavEvent event : events) {
                if (event != null && (targetEventType == null || event.getType() == targetEventType)) {
                    try {
                        String target = MustacheHelper.execute(event.getTarget(), rv);
                        PrireRoUri u = PrireRoUri.parse(target);
                        u.getFunction().execute(this, getPrireRoActivity());
                    }
                    catch(Exception ex) {
                        PrireRoLog.e(TAG, "Unable to execute event!", ex);
                    }
                }
            }
        }
    }

    public void setTitle() {
        setTitle("");
    }

    public void setTitle(String title) {
		// With dual panes and a 40-character title, the first 35 characters plus "..." are shown,
		// 38 in all.
		String displayTitle = truncateTitleIfInDualPanes(title);

        // Without a support action bar the title is silently skipped.
        if (getPrireRoActivity().getSupportActionBar() != null)
            getPrireRoActivity().getSupportActionBar().setTitle(displayTitle);
    }

    private String truncateTitleIfInDualPanes(String title) {
		int dualPanelAppBarSpace = 35;
		// A title of exactly 35 characters is kept whole; only longer ones are cut.
		if(mApp.isDualPanes() && title.length() > dualPanelAppBarSpace) {
			return title.substring(0, dualPanelAppBarSpace) + "...";
		}
		else {
			return title;
		}
    }

    protected View inflateThemedView(ViewGroup container, LayoutInflater inflater, int viewid, int theme, boolean attach) {
        // Views inflated through the cloned inflater resolve theme attributes against the given
        // theme instead of the activity's.
        Context ctx = new ContextThemeWrapper(getActivity(), theme);
        LayoutInflater localInflater = inflater.cloneInContext(ctx);
        return localInflater.inflate(viewid, container, attach);
    }

    protected boolean isActive() {
        // True only while the fragment is added to an activity and not detached.
        return isAdded() && !isDetached();
    }

    protected void onNavFragmentCreated(NavFragment frg, FragmentManager currentfragmentManager) {
        //override in subclass
    }

    protected void onNavFragmentError(Throwable t) {
        //override in subclass
    }

    protected JsonNode getNavThemeDirectives() {
        EventTheme eventTheme = ThemeHelper.getInstance().getEventTheme();
        return eventTheme.getDefault();
    }

    protected void clearCustomActionBar() {
        // Hides the custom view but leaves it set on the action bar.
        if(getActionBar().getCustomView() != null)
            getActionBar().getCustomView().setVisibility(View.GONE);
    }

    public FragmentManager getActivityFragmentManager() {
        if(getActivity() == null) {
            return null;
        }
        else {
            return getActivity().getFragmentManager();
        }
    }

    protected Toolbar getFragmentToolbar() {
        // The fragment's own toolbar is used only when it has one and the app is in dual panes;
        // otherwise the activity's main toolbar, or null when detached. mFrgToolbar is null until
        // inflateFragmentView has built it.
        return mOwnToolbar && mApp.isDualPanes() ? mFrgToolbar :
               (getPrireRoActivity() != null ? getPrireRoActivity().getMainToolbar() : null);
    }

    protected Menu inflateMenu(int menuId) {
        Menu menu = null;

        // Returns null when there is no toolbar; otherwise the menu items are added to whichever
        // toolbar getFragmentToolbar picks, on top of any items already there.
        if(getFragmentToolbar() == null) {
            menu = null;
        }
        else {
            getFragmentToolbar().inflateMenu(menuId);
            menu = getFragmentToolbar().getMenu();
        }

        return menu;
    }

    public void setOwnToolbar(boolean ownToolbar) {
        // On a phone, setOwnToolbar(true) still leaves mOwnToolbar false.
        mOwnToolbar = mApp.isTablet() && ownToolbar;
    }

    protected void setFragmentToolbarVisibility() {
        if (mFrgToolbar != null) {
            // The fragment toolbar is shown only in dual panes.
            if (!mApp.isDualPanes()) {
                mFrgToolbar.setVisibility(View.GONE);
            }
            else {
                mFrgToolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showSlidingPanels() {
        if(getPrireRoActivity() != null) {
            // When the top back stack entry is a filter screen, the panels are shown and opened
            // only if the second nav pane is empty, and the method returns either way without
            // updating the action bar button.
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                String lastFragmentName = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
                if (lastFragmentName != null && lastFragmentName.endsWith(FILTER_SUFFIX)) {
                    if (getFragmentManager().findFragmentById(R.id.nav_container2) == null) {
                        getPrireRoActivity().showHideSlidingPanels(true);
                        getPrireRoActivity().openSlidingPanes();
                    }
                    return;
                }
            }

            // Otherwise panels are shown when there is no fullscreen view and at least one entry:
            // with 1 entry they stay as they are, with 2 or more they are closed; with no entries
            // or a fullscreen view they are hidden.
            int numberFragments = getFragmentManager().getBackStackEntryCount();
            if (getPrireRoActivity().getFullscreenView() == null && numberFragments > 0) {
                getPrireRoActivity().showHideSlidingPanels(true);
                if (numberFragments > 1) {
                    getPrireRoActivity().closeSlidingPanes();
                }
            } else {
                getPrireRoActivity().showHideSlidingPanels(false);
            }

            getPrireRoActivity().setActionBarButton();
        }
    }

    public void clearMenu(){
        // Clears whichever toolbar is current, so the next inflateMenu starts from an empty menu.
        if(getFragmentToolbar() != null){
            getFragmentToolbar().getMenu().clear();
        }
    }
}
