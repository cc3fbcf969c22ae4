/*
 * Drives the login screen: the constructor binds the view holder, then applies theme assets.
 * Tapping the scan icon hides the keyboard and shows the action bar. It then swaps this fragment
 * for a QR scanner fragment on the back stack, waiting briefly if an input method was accepting
 * text. A scanned activation code starts a sync, and a scanned invitation stores an e-mail account
 * and opens the events screen. setPager fills the bottom activation panel from an ActivationInfo
 * and wires each footer to an e-mail or browser intent. scanNavFragment is the shared state that
 * blocks a second scanner while one exists; the scanner's destroy callback clears it.
 */
package com.prirero.android.ui.views;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.transition.Scene;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.adapters.ActivationPagerAdapter;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.ActivateScanFragment;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.EventsInvitationsPagerFragment;
import com.prirero.android.fragments.SyncFragment;
import com.prirero.android.helpers.ActivationHelper;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.ActivationInfo;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.ActivationRenderValues;
import com.viewpagerindicator.CirclePageIndicator;

public class LoginFragmentView extends CoreFragmentView {

    /**
     * Created lazily in setupViews, so a repeated setupViews call reuses the same bindings.
     */
    protected LoginViewHolder mViewHolder;
    /**
     * The scanner fragment now shown, or null. A non-null value blocks creating another scanner;
     * the scanner's onFragmentDestroy and this view's onDestroy reset it to null.
     */
    protected ActivateScanFragment scanNavFragment;

    public LoginFragmentView(CoreFragment frg, View view){
        // Passes a null nav document: this screen has none of its own.
        super(frg, null, view);
        // setupViews must run first, because themeViews reads mViewHolder.splash and
        // mViewHolder.scanIcon.
        setupViews();
        themeViews();
    }

    @Override
    public LoginFragmentView.LoginViewHolder getViewHolder() {
        return mViewHolder;
    }

    @Override
    public void setupViews() {
        if(mViewHolder == null){
            mViewHolder = new LoginViewHolder(mFragmentView);
        }

        mViewHolder.scanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays 0 ms unless the input method was still accepting text, in which case the
                // swap waits 350 ms.
                int waitTime = 0;

                DeviceHelper.hideKeyboard(mFragmentView.getContext(), mFragmentView);

                if(getFragment().getPrireRoActivity().getSupportActionBar() != null) {
                    getFragment().getPrireRoActivity().getSupportActionBar().show();
                }

                InputMethodManager imm = (InputMethodManager) getFragment().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if(imm.isAcceptingText()) {
                    waitTime = 350;
                }

                // Several taps inside the delay can all pass this check, so the runnable checks
                // again before adding anything.
                if(scanNavFragment == null){
                    mFragmentView.postDelayed(new Runnable() {
                        public void run() {
                            // An earlier tap's runnable may have added the scanner, and removed
                            // this screen, meanwhile.
                            if(scanNavFragment != null || !getFragment().isAdded()) {
                                return;
                            }
                            // Anonymous subclass that supplies the scan callbacks; each one
                            // captures this view so it can clear scanNavFragment.
                            scanNavFragment = new ActivateScanFragment() {
                                @Override
                                public void onActivationCodeScanned(final String actcode){
                                    // The callback runs once the app is visible and receives the
                                    // current FragmentManager. Popping the "scan_qrcode" entry
                                    // undoes the remove-and-add transaction below, which brings
                                    // the login fragment back before the sync starts.
                                    AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                                        @Override
                                        public void onAppVisible(FragmentManager currentFragmentManager) {
                                            currentFragmentManager.popBackStackImmediate();
                                            SyncFragment.startSyncFragmentWithActCode(actcode, true);
                                        }
                                    });
                                }

                                @Override
                                public void onInvitationEmailScanned(final String token, final String email){
                                    // Stores the scanned e-mail and token off the main thread. A
                                    // LocalDbException is printed and not rethrown, so it does not
                                    // propagate out of doInBackground.
                                    new SimpleTask(){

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
                                            AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                                                @Override
                                                public void onAppVisible(FragmentManager currentFragmentManager) {
                                                    // Clearing the back stack first means neither the
                                                    // scanner entry nor the login screen can be returned
                                                    // to with Back.
                                                    FragmentHelper.clearFragmentsBackStack(currentFragmentManager);

                                                    Fragment fragment = currentFragmentManager.findFragmentById(R.id.fullscreen_container);
                                                    Fragment eventsInvitationsPagerFragment = new EventsInvitationsPagerFragment();

                                                    FragmentTransaction transaction = currentFragmentManager.beginTransaction();
                                                    // Whatever occupies fullscreen_container is removed
                                                    // in the same transaction that adds the events pager
                                                    // under the tag "events".
                                                    if (fragment != null) {
                                                        transaction.remove(fragment);
                                                    }

                                                    transaction.add(R.id.fullscreen_container, eventsInvitationsPagerFragment, "events");

                                                    // commitAllowingStateLoss lets the commit go ahead
                                                    // even after the activity saved its state; the
                                                    // change may then be lost on restore.
                                                    transaction.commitAllowingStateLoss();
                                                }
                                            });
                                        }
                                    } .execute();
                                }

                                @Override
                                public void onFragmentDestroy(){
                                    // Hides the action bar that the tap showed, and clears the
                                    // field so a later tap can add a fresh scanner.
                                    getActionBar().hide();
                                    scanNavFragment = null;
                                }

                            };
                            // empty nav doc for the scan fragment
                            NavDocument fakeNavDoc = new NavDocument();
                            scanNavFragment.setNavDoc(fakeNavDoc);
                            scanNavFragment.setArgumentsNavDoc(fakeNavDoc);
                            // The login fragment's removal and the scanner's addition share one
                            // back stack entry named "scan_qrcode", so Back or
                            // popBackStackImmediate reverts both. The four animations are enter,
                            // exit, pop-enter and pop-exit: the scanner slides in from the left
                            // and slides out to the right.
                            getFragmentManager().beginTransaction().
                                setCustomAnimations(
                                    R.anim.slide_in_left,
                                    R.anim.freeze,
                                    R.anim.freeze,
                                    R.anim.slide_out_right
                                ).
                                remove(getFragment()).
                                add(R.id.fullscreen_container, scanNavFragment, "scan_qrcode").                                addToBackStack("scan_qrcode").
                                commitAllowingStateLoss();
                        }
                    }, waitTime);
                }
            }
        });
    }

    @Override
    public JsonNode getNavThemeDirectives() {
        // Nav directives come from the "eventslist_nav" entry, while themeViews styles the
        // activity from "instantiation_nav".
        return mThemeHelper.getContainerTheme().getNav("eventslist_nav");
    }

    @Override
    protected void themeViews(){
        JsonNode directives = mThemeHelper.getContainerTheme().getNav("instantiation_nav");
        getFragment().getPrireRoActivity().themeViews(directives);

        // Picks the splash asset by the app's tablet flag.
        String backgroundImage = mApp.isTablet() ? "background_tablet.png" : "background_phone.png";
        getThemeHelper().setBackgroundImageFromAsset(backgroundImage, mViewHolder.splash);
        getThemeHelper().setBackgroundImageFromAsset("scan_icon.png", mViewHolder.scanIcon);

        // The scan icon is styled with getNavThemeDirectives, that is, with "eventslist_nav".
        Themer.themeImageView("image_View", mViewHolder.scanIcon, getNavThemeDirectives());
    }

    @Override
    public void reThemeViews(){
        // Runs the base re-theming first, then reapplies this screen's assets and directives.
        super.reThemeViews();
        themeViews();
    }

    public void onDestroy() {
        // Drops the reference only; no fragment transaction is made here.
        if(scanNavFragment != null) {
            scanNavFragment = null;
        }
    }

    public void setPager(final ActivationInfo activationInfo) {
        FragmentManager fmgr;
        // On JellyBean MR1 and later, the child fragment manager lets this fragment own the
        // pager's page fragments. Older versions fall back to the view's plain fragment manager.
        if(DeviceHelper.isJellyBeanMR1()) {
            fmgr = getFragment().getChildFragmentManager();
        }else {
            fmgr = getFragmentManager();
        }
        ActivationPagerAdapter activationPagerAdapter = new ActivationPagerAdapter(fmgr,activationInfo);
        mViewHolder.activationPager.setAdapter(activationPagerAdapter);
        activationPagerAdapter.notifyDataSetChanged();

        // On Lollipop and later, TransitionManager.go is called before the visibility change. This
        // makes the panel slide up from the bottom over 300 ms; older versions show it at once.
        if(DeviceHelper.isLollipop()) {
            Slide slide = new Slide(Gravity.BOTTOM);
            slide.setDuration(300);
            TransitionManager.go(new Scene(mViewHolder.activationLayout), slide);
        }

        mViewHolder.activationLayout.setVisibility(View.VISIBLE);
        // With exactly one page, the dots are INVISIBLE, so they keep their space but are not
        // drawn. Two or more pages, and also an empty list of size 0, show them.
        if(activationInfo.pages.size() == 1){
            mViewHolder.circlePageIndicator.setVisibility(View.INVISIBLE);
        }else {
            mViewHolder.circlePageIndicator.setVisibility(View.VISIBLE);
        }
        mViewHolder.circlePageIndicator.setViewPager(mViewHolder.activationPager);
        // Dot radius is 4 density-independent units, converted to pixels for this screen.
        mViewHolder.circlePageIndicator.setRadius(DeviceHelper.fromDensity(4));

        // Each footer is optional: a missing footer is set GONE. A present one shows its branded
        // title and runs its action on tap.
        if(activationInfo.leftFooter != null) {
            mViewHolder.leftFooter.setText(ActivationHelper.translateBranding(activationInfo.leftFooter.title));
            mViewHolder.leftFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeFooterAction(activationInfo.leftFooter);
                }
            });
        }else {
            mViewHolder.leftFooter.setVisibility(View.GONE);
        }

        if(activationInfo.rightFooter != null) {
            mViewHolder.rightFooter.setText(ActivationHelper.translateBranding(activationInfo.rightFooter.title));
            mViewHolder.rightFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeFooterAction(activationInfo.rightFooter);
                }
            });
        }else {
            mViewHolder.rightFooter.setVisibility(View.GONE);
        }
    }

    public void configChange(Configuration newConfig) {
        // Re-reads the panel height from resources, so a value that depends on configuration (for
        // example orientation) is applied after the change.
        int height = (int) getFragment().getResources().getDimension(R.dimen.login_bottom_layout_height);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mViewHolder.activationLayout.getLayoutParams();
        layoutParams.height = height;
        mViewHolder.activationLayout.setLayoutParams(layoutParams);
    }

    private void executeFooterAction(ActivationInfo.Footer footer) {
        // Email footers send through ACTION_SEND with type message/rfc822, which narrows the
        // chooser to mail apps. The subject gets the branding appended, so "Help" becomes "Help
        // (X)" when the branding is X.
        if(footer.getType() == ActivationInfo.Footer.FooterType.Email){
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{footer.email});
            intent.putExtra(Intent.EXTRA_SUBJECT, ActivationHelper.translateBranding(footer.subject) + " (" + mApp.getAppBranding() + ")");
            intent.putExtra(Intent.EXTRA_TEXT, ActivationHelper.translateBranding(footer.body));
            Intent mailer = Intent.createChooser(intent, null);
            getFragment().startActivity(mailer);
        }else if(footer.getType() == ActivationInfo.Footer.FooterType.Url){
            String url = MustacheHelper.execute(footer.url, new ActivationRenderValues());
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getFragment().startActivity(browserIntent);
        }
    }

    /**
     * Binds the login layout's widgets by id once; a widget missing from the layout leaves its
     * field null.
     */
    public class LoginViewHolder extends FragmentViewHolder {

        public final FullScreenSplashImage splash;
        public final ImageView scanIcon;
        public final RelativeLayout activationLayout;
        public final ViewPager activationPager;
        public final CirclePageIndicator circlePageIndicator;
        public final TextView leftFooter;
        public final TextView rightFooter;

        public LoginViewHolder(View view) {
            super(view);
            splash = (FullScreenSplashImage) view.findViewById(R.id.splash);
            scanIcon = (ImageView) view.findViewById(R.id.scan_icon);
            activationLayout = (RelativeLayout) view.findViewById(R.id.activation_layout);
            activationPager = (ViewPager) view.findViewById(R.id.activation_pager);
            circlePageIndicator = (CirclePageIndicator) view.findViewById(R.id.circles_indicator);
            leftFooter = (TextView) view.findViewById(R.id.left_footer);
            rightFooter = (TextView) view.findViewById(R.id.right_footer);
        }
    }
}
