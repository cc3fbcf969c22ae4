/*
 * Serves as the base for screens driven by a NavDocument. The static factory picks a subclass from
 * the document's nav type, instantiates it reflectively and stores the document both in a field
 * and in the arguments bundle, so getNavDoc can recover it when the field is empty. onCreate
 * restores the document from saved state, renders the title and registers a reload receiver whose
 * triggers come from the document's data source; subclasses react in onReloadTriggered. onStart
 * registers a theme-update receiver that onStop unregisters, and onDestroy removes the reload
 * receiver and any back-stack listener. The nested enums map type strings from the document to row
 * layouts and inflaters, to fragment classes and to decoration styles.
 */
package com.prirero.android.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crittercism.app.Crittercism;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.SimpleDelayedAppReloadReceiver;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.lock.LockFragment;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.NavEvent;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.ui.inflaters.BannerRowInflater;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.inflaters.EmptyRowInflater;
import com.prirero.android.ui.inflaters.HeadingRowInflater;
import com.prirero.android.ui.inflaters.MessageRowInflater;
import com.prirero.android.ui.inflaters.PersonRowInflater;
import com.prirero.android.ui.inflaters.RowInflater;
import com.prirero.android.ui.inflaters.Session2RowInflater;
import com.prirero.android.ui.inflaters.SessionRowInflater;
import com.prirero.android.ui.inflaters.SpotmanItemRowInflater;
import com.prirero.android.ui.inflaters.SyncRowInflater;
import com.prirero.android.ui.views.NavFragmentView;
import com.prirero.android.utils.ReloadTriggers;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.Serializable;
import java.util.Map;

/**
 * V is the view wrapper set through setNavView; it is rethemed on theme broadcasts and detached
 * from its old parent on attach.
 */
public abstract class NavFragment <V extends NavFragmentView> extends CoreFragment {

    /**
     * May be null until setNavDoc, saved-state restore or the lazy read from arguments in
     * getNavDoc fills it.
     */
    protected NavDocument mNavDoc;
    protected V mFragmentView;
    protected Map<String, Object> mParams;
    protected String mTitle;
    protected BaseAppReloadReceiver updateReceiver;
    /**
     * When true, onDestroy sends a local "before_start_executed" broadcast.
     */
    protected boolean mBeforeStart = false;

    /**
     * Highest back stack count seen by the listener from registerBackStackListener, which lowers
     * it again after a pop back to this fragment.
     */
    protected volatile int mGreatestBackStackSize;
    protected FragmentManager.OnBackStackChangedListener onBackStackChangedListener;
    protected BroadcastReceiver mThemeUpdateReceiver;

    /**
     * Built from mApp when the instance is constructed; the reload receiver is registered and
     * unregistered through this manager, while the theme receiver goes through the activity's
     * instance.
     */
    private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mApp);
    /**
     * A view kept from an earlier activity may still sit in its old parent; Android refuses to add
     * a view that already has a parent, so it is detached here before being shown again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mFragmentView != null) {
            if (mFragmentView.getView() != null) {
                if (mFragmentView.getView().getParent() != null) {
                    ((ViewGroup) mFragmentView.getView().getParent()).removeView(mFragmentView.getView());
                }
            }
        }
    }

    /**
     * Defaults to a retained instance with an options menu; the fullscreen check runs after the
     * chain so a document restored from saved state is already in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, true);

	    if (getNavDoc().isFullscreen() && mApp.isDualPanes()) {
		    setOwnToolbar(false);
	    }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, boolean retainInstance) {
        onCreate(savedInstanceState, retainInstance, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, boolean retainInstance, boolean hasMenu) {
        super.onCreate(savedInstanceState,retainInstance,hasMenu);

        // A document already set, for example by the factory, takes precedence over the saved
        // copy.
        if (savedInstanceState != null) {
            NavDocument savedDoc = (NavDocument) savedInstanceState.get("nav_doc_saved");

            if (mNavDoc == null && savedDoc != null) {
                mNavDoc = savedDoc;
            }
        }

        // The title may be a Mustache template; it is rendered once here with fresh render values
        // and shown later by setTitle().
        mTitle = MustacheHelper.execute(getNavDoc().getTitle(), new RenderValues());

        // Registered at creation so reloads are heard for the whole lifetime until onDestroy calls
        // unregisterFromChanges.
        registerReloadTriggers();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // an opened nav covers the home below it
        if (view.getBackground() == null) view.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The action bar is shown again unless the lock screen is visible; every screen other than
        // home, spotman and vote/comment clears the menu items.
        if (getActionBar() != null) {
            if (!getActionBar().isShowing() && !LockFragment.isVisible(getActivity())) {
                getActionBar().show();
            }
            if (!isHomeFragment() && !isSpotmanFragment() && !isVoteOrCommentFragemnt())
                clearMenu();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Case-insensitive match on either home id; a missing document yields false.
     */
    protected boolean isHomeFragment(){
        return getNavDoc()!=null &&
                ("nav_home".equalsIgnoreCase(getNavDoc().getId()) ||
                 "nav_home1".equalsIgnoreCase(getNavDoc().getId()));
    }

    protected boolean isSpotmanFragment(){
        return getNavDoc()==null ? false : "nav_spotman".equalsIgnoreCase(getNavDoc().getId());
    }

    /**
     * True only for VoteFragment or CommentFragment instances that also have a document.
     */
    protected boolean isVoteOrCommentFragemnt(){
        return getNavDoc()!=null && (this instanceof VoteFragment || this instanceof CommentFragment);
    }

    @Override
    public void onStart() {
        super.onStart();

	    // A new receiver is made on each start and unregistered in onStop, so views are rethemed
	    // only while the fragment is started.
	    mThemeUpdateReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
			    if (mFragmentView != null) {
				    mFragmentView.reThemeViews();
			    }
		    }
	    };
        // Home and spotman screens skip the back-pressed listener and the user-flow start, yet
        // onStop ends the user flow for every screen.
        if(!isSpotmanFragment() && !isHomeFragment()){
            registerBackPressedListener();
            Crittercism.beginUserflow("displaying screen " + getUserFlowFragmentName());
        }
	    
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mThemeUpdateReceiver, new IntentFilter("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION"));
    }

    /**
     * Reads the field directly, so a document held only in the arguments gives the fallback, e.g.
     * "ListNavFragment without nav id".
     */
    protected String getUserFlowFragmentName() {
        return (mNavDoc != null && !Strings.isNullOrEmpty(mNavDoc.getId()))
                ? mNavDoc.getId() : this.getClass().getSimpleName() + " without nav id";
    }

    /**
     * Spotman screens keep whatever title is already shown.
     */
    @Override
    public void setTitle(String title) {
        if (!isSpotmanFragment()) {
            super.setTitle(title);
        }
    }

    /**
     * The listener is kept in a field so onDestroy can remove it from the fragment manager.
     */
    protected void registerBackStackListener(){
        // The count when this fragment registers, its own entry included, is its own level.
        final int ownBackStackSize = getFragmentManager().getBackStackEntryCount();
        onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Tracks the deepest back stack seen; once the count drops below that peak to this
                // fragment's own level while it is not being removed, what was above it was popped
                // and this fragment is visible again.
                int currentBackStackSize = getFragmentManager().getBackStackEntryCount();
                if (currentBackStackSize > mGreatestBackStackSize) {
                    mGreatestBackStackSize = currentBackStackSize;
                }
                // With its own level 1 and stack sizes 1, 2, 3, then 2, nothing fires while it is
                // still covered; the drop to 1 fires onPoppedFromBackStack and lowers the peak to
                // 1, so only the next pop back to it fires again.
                if (mGreatestBackStackSize > currentBackStackSize && currentBackStackSize <= ownBackStackSize && !isRemoving()) {
                    mGreatestBackStackSize = currentBackStackSize;
                    onPoppedFromBackStack();
                }
            }
        };

        getFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
    }

    /**
     * Empty hook that subclasses override to refresh when the screens above them have been popped.
     */
    protected void onPoppedFromBackStack() {
    }

    @Override
    public void onStop() {
	    // Removes the receiver created in the matching onStart.
	    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mThemeUpdateReceiver);
        Crittercism.endUserflow("displaying screen " + getUserFlowFragmentName());
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back, so the document survives process recreation.
        outState.putSerializable("nav_doc_saved", getNavDoc());
    }

    @Override
    public boolean onBackPressed() {
        // Records which screen was left before the base class handles the back press.
        CrittercismSentry.leaveBreadcrumb("Going back from " + this.getNavDoc().getBreadcrumbName());
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
	    // Removes the reload receiver that registerReloadTriggers stored in updateReceiver.
	    unregisterFromChanges();

	    // A fullscreen screen closing while entries remain on the back stack makes the activity
	    // show its sliding panels again.
	    if(getNavDoc().isFullscreen() && getFragmentManager().getBackStackEntryCount() > 0) getPrireRoActivity().showHideSlidingPanels(true);

        if (onBackStackChangedListener != null) {
            getFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
        }

        // Tells local listeners that the before-start screen has finished.
        if(mBeforeStart){
            Intent intent = new Intent("before_start_executed");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }


        super.onDestroy();
    }


	protected void unregisterFromChanges() {
		broadcastManager.unregisterReceiver(updateReceiver);
	}

	/**
	 * Looks up this nav's section in the current event theme, keyed by the document.
	 */
	@Override protected JsonNode getNavThemeDirectives() {
        EventTheme currentTheme = ThemeHelper.getInstance().getEventTheme();
        return currentTheme.getNav(getNavDoc());
    }

    /**
     * Defaults to a normal screen (not before-start) that has its own toolbar.
     */
    public static NavFragment createNavFragment(NavDocument navDoc) throws IllegalStateException {
        return createNavFragment(navDoc, false, true);
    }

    /**
     * A null document returns null, an UNKNOWN nav type throws, and any reflective creation
     * failure is logged and returns null. The document goes into both the field and the arguments;
     * the field answers at once, the arguments let getNavDoc find it again when the field is
     * empty.
     */
    public static NavFragment createNavFragment(NavDocument navDoc, boolean isBeforeStart, boolean fragmentWithToolbar) throws IllegalStateException{
        if (navDoc == null) return null;

        NavFragmentType type = navDoc.getNavType();

        if (type == NavFragmentType.UNKNOWN) {
            throw new IllegalStateException("Unknown 'navtype' in nav doc: " + navDoc);
        }

        Class<? extends NavFragment> klass = type.getFragmentClass();

        try {
            NavFragment fragment = klass.newInstance();
	        fragment.setOwnToolbar(fragmentWithToolbar);
            fragment.setNavDoc(navDoc);
            fragment.setArgumentsNavDoc(navDoc);
            fragment.setBeforeStart(isBeforeStart);
            return fragment;
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to create new NavFragment of type: " + klass.getSimpleName(), e);
            return null;
        }
    }

    /**
     * Lazily fills the field from the "nav_doc" argument and caches it; returns null when neither
     * is set.
     */
    public NavDocument getNavDoc() {
        if (mNavDoc == null && getArguments() != null) {
            NavDocument storedDoc = (NavDocument) getArguments().get("nav_doc");

            if (storedDoc != null) mNavDoc = storedDoc;
        }

        return mNavDoc;
    }

    public Map<String,Object> getParameters() {
        return mParams;
    }

    public void setBeforeStart(boolean beforeStart){
        this.mBeforeStart = beforeStart;
    }

    /**
     * Reuses an existing bundle so other arguments are kept and only "nav_doc" is replaced.
     */
    public void setArgumentsNavDoc(NavDocument navDoc) {
        Bundle args = getArguments();

        if (args == null) {
            args = new Bundle();
        }

        args.putSerializable("nav_doc", navDoc);

        setArguments(args);
    }

    public void setNavDoc(NavDocument doc) {
        mNavDoc = doc;
    }

    public void setParameters(Map<String,Object> params) {
        mParams = params;
    }

    /**
     * Shows the title rendered in onCreate; does nothing while it is still null.
     */
    @Override
    public void setTitle() {
        if (mTitle != null) {
            setTitle(mTitle);
        }
    }

    /**
     * Runs every event spec of the document through the inherited overload.
     */
    public void executeEvents(RenderValues rv) {
        executeEvents(getNavDoc().getNavEventSpecs(), rv);
    }

    /**
     * Same as above, but the inherited overload is given the event type to look for.
     */
    public void executeEvents(NavEvent.NavEventType targetEventType, RenderValues rv) {
        executeEvents(getNavDoc().getNavEventSpecs(), targetEventType, rv);
    }

    protected V getNavView() {
        return mFragmentView;
    }

    /**
     * Errors while reading the data source are swallowed and an empty trigger set is used instead,
     * so registration never fails here. Home screens also listen for their own document id, and
     * spotman screens for the "activatedperson_updated" notice.
     */
    protected ReloadTriggers getReloadTriggers() {
        ReloadTriggers reloadTriggers = null;
        try {
            DataSource ds = getNavDoc().getDataSource();
            if(ds != null){
                reloadTriggers = ds.getReloadTriggers();
            }
        } catch (Exception ignored){}

        if(reloadTriggers == null ) reloadTriggers = new ReloadTriggers();

        // Home nav views will react to any docs changed
        if(isHomeFragment()) reloadTriggers.addDocId(getNavDoc().getId());

        if(isSpotmanFragment()) reloadTriggers.addTimerOrInAppNotice("activatedperson_updated");

        return reloadTriggers;
    }

    public void setNavView(V mView) {
        mFragmentView = mView;
    }

    /**
     * The receiver instance is kept so the same object can later be unregistered; the filter is
     * built from getReloadTriggers at the moment of registration.
     */
    protected void registerReloadTriggers() {
        updateReceiver = getAppReloadReceiver();
        broadcastManager.registerReceiver(updateReceiver, new AppReloadFilter(getReloadTriggers()));
    }

	/**
	 * Subclasses may return another receiver; this one only forwards its trigger to
	 * onReloadTriggered.
	 */
	@NonNull @SuppressWarnings("WeakerAccess")
	protected BaseAppReloadReceiver getAppReloadReceiver() {
		return new SimpleDelayedAppReloadReceiver() {
            @Override public void onReloadTriggered() {
                NavFragment.this.onReloadTriggered();
            }
        };
	}

	/**
	 * Called by the reload receiver when one of the registered triggers fires.
	 */
	protected abstract void onReloadTriggered();


    /**
     * Maps a row type string from the document to a row layout and the inflater class that fills
     * it; several types share one inflater and differ only in layout.
     */
    public enum RowRenderType implements Serializable {
        BannerRow("bannerrow_nav", R.layout.row_banner, BannerRowInflater.class),
        ConversationMessageRow("conversationmessagerow_nav", R.layout.row_message, MessageRowInflater.class),
        EmptyRow("emptyrow_nav", R.layout.row_empty, EmptyRowInflater.class),
        ImageTextDoubleRow("imgtxtdblrow_nav",R.layout.row_img_double_text, RowInflater.class),
        ImageTextRow("imgtxtrow_nav",R.layout.row_img_text,RowInflater.class),
        FullImageRow("fullimgrow_nav", R.layout.row_image_full, RowInflater.class),
        HeadingRow("headingrow_nav", R.layout.row_heading, HeadingRowInflater.class),
        PersonRow("personrow_nav", R.layout.row_person, PersonRowInflater.class),
        RegularSessionRow("regularsessionrow_nav",R.layout.row_session_regular, SessionRowInflater.class),
        RegularSession2Row("regularsession2row_nav",R.layout.row_session_regular2, Session2RowInflater.class),
        MailMessageRow("mailmessagerow_nav", R.layout.row_mail_message, MessageRowInflater.class),
        MasterSessionRow("mastersessionrow_nav", R.layout.row_session_master, SessionRowInflater.class),
        MasterSession2Row("mastersession2row_nav", R.layout.row_session_master2, Session2RowInflater.class),
        SpotManProfileRow("profilerow_nav", R.layout.row_spotman_profile, SpotmanItemRowInflater.class),
        SpotManHeaderRow("spotmanheaderrow_nav", R.layout.row_spotman_header, SpotmanItemRowInflater.class),
        SpotManItemRow("spotmanitemrow_nav", R.layout.row_spotman_item, SpotmanItemRowInflater.class),
        SpotManSectionHeaderRow("spotmansectionheaderrow_nav", R.layout.row_spotman_section_header, SpotmanItemRowInflater.class),
        TextRow("txtrow_nav", R.layout.row_text, RowInflater.class),
        TextDoubleRow("txtdblrow_nav", R.layout.row_text_double, RowInflater.class),
        TrackSessionRow("tracksessionrow_nav", R.layout.row_session_track, SessionRowInflater.class),
        TrackSession2Row("tracksession2row_nav", R.layout.row_session_track2, Session2RowInflater.class),
        SyncRow("syncrow_nav", R.layout.row_sync, SyncRowInflater.class),
        /**
         * Generic row that reuses the image/double-text layout.
         */
        Row("row_nav", R.layout.row_img_double_text, RowInflater.class);

        String mRowType;
        int mResourceId;
        Class<? extends BaseRowInflater> mInflater;

        RowRenderType(String navType, int resourceId, Class<? extends BaseRowInflater> inflater) {
            mRowType = navType;
            mResourceId = resourceId;
            mInflater = inflater;
        }

        /**
         * Makes a new inflater bound to the given document on each call; returns null when no
         * class is set or instantiation fails.
         */
        public BaseRowInflater getInflater(NavDocument nav) {
            try {
                if (mInflater == null) return null;
                BaseRowInflater inflater = mInflater.newInstance();
                inflater.setNavDoc(nav);
                return inflater;
            } catch (Exception e) {
                PrireRoLog.e(TAG, "No inflater could be intantiated!", e);
                return null;
            }
        }

        public String getRowType() {
            return mRowType;
        }

        public int getResourceId() {
            return mResourceId;
        }

        @Override
        public String toString() {
            return mRowType;
        }

        /**
         * Matching ignores case: "TXTROW_NAV" gives TextRow, an unmatched string such as "foo"
         * gives TextDoubleRow, and null gives null.
         */
        public static RowRenderType fromString(String text) {

            if (text != null) {
                for (RowRenderType b : RowRenderType.values()) {
                    if (text.equalsIgnoreCase(b.mRowType)) {
                        return b;
                    }
                }
            } else return null;

            return TextDoubleRow; // this is the default!
        }
    }


    /**
     * Maps a document's nav type string to the fragment class that createNavFragment instantiates;
     * UNKNOWN carries no class and makes the factory throw.
     */
    public enum NavFragmentType {
        EnumNav("enum_nav", EnumNavFragment.class),
        BlocksNav("blocks_nav", BlocksNavFragment.class),
        CameraNav("camera_nav", CameraNavFragment.class),
        ConversationNav("conversation_nav", ConversationNavFragment.class),
        CarouselNav("carousel_nav", CarouselNavFragment.class),
        ListNav("list_nav", ListNavFragment.class),
        MailNav("mail_nav", MailNavFragment.class),
        NoteNav("note_nav", NoteNavFragment.class),
        NewMessageNav("newmessage_nav", NewMessageNavFragment.class),
        NewMeetingNav("newmeeting_nav", NewMeetingNavFragment.class),
        SearchNav("search_nav", SearchNavFragment.class),
        ScanNav("scan_nav", ScanNavFragment.class),
        SessionsNav("sessionslist_nav", SessionsNavFragment.class),
        WebViewNav("webview_nav", WebViewNavFragment.class),
        VoteCommentNav("votecomment_nav", VoteCommentNavFragment.class),
        DocumentNav("document_nav", DocumentNavFragment.class),
	    MediaNav("media_nav", MediaNavFragment.class),
        LoadingNav("downloading_nav", LoadingFragment.class),
        TweetNav("tweet_nav", TweetNavFragment.class),
        UNKNOWN("", null);

        protected String mNavString;
        protected Class<? extends NavFragment> mFragmentClass;

        NavFragmentType(String type,  Class<? extends NavFragment> fragmentClass) {
            this.mNavString = type;
            this.mFragmentClass = fragmentClass;
        }

        public String getNavString() {
            return this.mNavString;
        }

        public Class<? extends NavFragment> getFragmentClass() {
            return mFragmentClass;
        }

        @Override
        public String toString() {
            return this.mNavString;
        }

        /**
         * Matching is exact and case-sensitive, so "LIST_NAV" or null yields UNKNOWN.
         */
        public static NavFragmentType fromString(String navString) {
            for (NavFragmentType type : NavFragmentType.values()) {
                if (type.mNavString.equals(navString)) {
                    return type;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Decoration style names from the document; null or unmatched text falls back to
     * PlainDecoration, unlike RowRenderType, which returns null for null.
     */
    public enum DecorationType implements Serializable {
        PlainDecoration("plain"),
        IndexedDecoration("index"),
        GroupedDecoration("grouped");

        String decorationType;
        DecorationType(String decorationType) {
            this.decorationType = decorationType;
        }

        public String toString() {
            return this.decorationType;
        }


        /**
         * Case-insensitive, e.g. "Grouped" gives GroupedDecoration.
         */
        public static DecorationType fromString(String text) {
            if (text != null) {
                for (DecorationType b : DecorationType.values()) {
                    if (text.equalsIgnoreCase(b.decorationType)) {
                        return b;
                    }
                }
            }
            return PlainDecoration; // this is the default!
        }
    }
}
