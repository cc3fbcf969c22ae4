package com.prirero.android.ui.views;

import android.app.FragmentManager;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;

/**
 * Base class for PrireRo Fragment View functionality:
 * <p/>
 * - This class will implement utility methods to make fragment
 * cycle logic in the parent simpler.
 * <p/>
 * - These fragment view classes will allow customizations for each fragment
 * type so as not to pollute the fragment without making it too complex.
 * <p/>
 * - These fragment view classes will create the views and will contain the
 * view setup methods.
 */
public abstract class CoreFragmentView {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = CoreFragmentView.class.getSimpleName();

    protected final CoreFragment mFrg;
    protected final ThemeHelper mThemeHelper = ThemeHelper.getInstance();
    protected final TrHelper mTrHelper = TrHelper.getInstance();
    protected final View mFragmentView;
    protected NavDocument mNavDoc;

    protected CoreFragmentView(CoreFragment frg, NavDocument navDoc, View view) {
        mFrg = frg;
        mNavDoc = navDoc;
        mFragmentView = view;

        // Prevent click through! Can cause problems for the user and is much simpler.
        if (mFragmentView != null) {
            // Marking the root clickable lets it consume touches, so taps do not fall through to
            // views beneath this fragment.
            mFragmentView.setClickable(true);
        }
    }

    public void showProgressBar() {
        // does nothing by default.
        // override this method if a specific layout has a progress bar.
    }

    public void hideProgressBar() {
        // does nothing by default.
        // override this method if a specific layout has a progress bar.
    }

    /**
     * Convenience method to display native Toasts messages
     */
    public void displayToast(String msg) {
        // Uses the application context, so the toast does not depend on the fragment still being
        // attached.
        Toast.makeText(PrireRoApplication.getInstance().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Convenience method to display native Toasts messages
     */
    public void displayShortToast(String msg) {
        Toast.makeText(PrireRoApplication.getInstance().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Convenience method to display Snackbar messages
     */
    public void displaySnackbar(String msg) {
        displaySnackbar(msg, Snackbar.LENGTH_SHORT);
    }

    /**
     * Convenience method to display Snackbar messages
     */
    public void displaySnackbar(String msg, int snackbarDuration) {
        // Snackbar.make needs a view inside a hierarchy. A null fragment view here fails at
        // runtime.
        Snackbar snackbar = Snackbar.make(getView(), msg, snackbarDuration);
        snackbar.show();
    }

    /**
     * This is a convenience method to execute PrireRo nav events.
     * This includes templatize-ation required to obtain the target of the event!
     */
    protected void executeNavEvents(List<NavEvent> events, RenderValues mappings) {
        // Each event runs on its own, and a failure in one is logged without stopping the rest.
        // Events execute in list order.
        for (NavEvent event : events) {
            try {
                // Pass nav data to target event where applicable
                String target = MustacheHelper.execute(event.getTarget(), mappings);

                /// execute
                PrireRoUri.parse(target).getFunction().execute(mFrg, mFrg.getPrireRoActivity());
            }
            catch (Exception ex) {
                PrireRoLog.e(TAG, "Unable to execute nav event: " + event.getTarget(), ex);
            }
        }
    }


    public JsonNode getNavThemeDirectives() {
        EventTheme currentTheme = ThemeHelper.getInstance().getEventTheme();
        // Theme directives are keyed by this view's current nav doc. Subclasses may key them by
        // another doc instead.
        return currentTheme.getNav(getNavDoc());
    }

    //
    // Accessors
    //

    public ThemeHelper getThemeHelper() {
        return mThemeHelper;
    }

    public TrHelper getTrHelper() {
        return mTrHelper;
    }

    public View getView() {
        return mFragmentView;
    }


    abstract public FragmentViewHolder getViewHolder();

    /**
     * Replaces the nav doc used later for translation and theming. Views already set up are not
     * refreshed.
     */
    public void setNavDoc(NavDocument navDoc) {
        this.mNavDoc = navDoc;
    }

    /**
     * Setup views using themer, translations, etc.
     * Display any automatic loading views if necessary.
     */
    abstract public void setupViews();


    protected void themeViews() {
        // do nothing by default
    }

    /**
     * base implementation does nothing.
     * Call this method to theme the view after an update
     * of the theme while a fragment is on the stack.
     */
    public void reThemeViews() {
        // does nothing by default
    }


    protected CoreFragment getFragment() {
        return mFrg;
    }

    protected FragmentManager getFragmentManager() {
        return mFrg.getFragmentManager();
    }

    protected NavDocument getNavDoc() {
        return mNavDoc;
    }


    /**
     * Translate using the content view's navType.
     * The translated result is not guaranteed to be overridden or i8n aware.
     *
     * @return a unicode string
     */
    public String translate(String key) {
        // Throws if the nav doc or its nav type is null, since nothing here catches the exception.
        return getTrHelper().findNative(key, getNavDoc().getNavType().getNavString(), getNavDoc().getI18n());
    }


    /**
     * Translate using the content view's navType.
     * The returned value is guaranteed to come from the native translations,
     * which are bundled in the app, even if the actual content doc happens
     * to be overriden or otherwise manipulated in the object.
     *
     * @return a unicode string
     */
    public String translateWithoutOverride(String key) {
        // Omits the document's i18n, so only the bundled native strings for this nav type are
        // used.
        return getTrHelper().findNative(key, getNavDoc().getNavType().getNavString());
    }


    /**
     * Classes should not set fields directly. Add setters to this class instead.
     */
    public static abstract class FragmentViewHolder {
        final View mView;

        protected FragmentViewHolder(View view) {
            mView = view;
        }

        public View getView() {
            return mView;
        }
    }
}
