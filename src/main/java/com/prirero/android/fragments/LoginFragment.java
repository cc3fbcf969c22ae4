/*
 * Shows the login view and fills its activation pager from an ActivationInfo that Jackson reads
 * from a bundled asset on a background task. The parsed info is kept in a field, so a view
 * recreated for the same instance gets the pager at once without reading the asset again.
 * onDestroyView clears mView. The task's success callback checks it, so a result that arrives
 * after the view is gone is not applied.
 */
package com.prirero.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.ActivationInfo;
import com.prirero.android.ui.views.LoginFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.InputStream;

/**
 * Login screen (tag "login"): the scan icon and the activation pager described by the bundled
 * activation config.
 */
public class LoginFragment extends CoreFragment {

    protected static final String ACTIVATION_CONFIG_FILE = "activation.json";

    protected LoginFragmentView mView;
    protected ActivationInfo mActivationInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwnToolbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new LoginFragmentView(this, inflateFragmentView(inflater, container, R.layout.fragment_login));
        if (mActivationInfo != null) {
            mView.setPager(mActivationInfo);
        } else {
            new SimpleTask() {
                @Override
                protected void doInBackground() throws Exception {
                    // Read and parsed off the UI thread. The stream is closed in finally, even
                    // when parsing throws.
                    InputStream in = mApp.getAssets().open(ACTIVATION_CONFIG_FILE);
                    try {
                        mActivationInfo = ObjectMapperFactory.getObjectMapper().readValue(in, ActivationInfo.class);
                    } finally {
                        in.close();
                    }
                }

                @Override
                protected void onSuccess() {
                    // mView is null after onDestroyView. The parsed info still stays in the field
                    // for the next view.
                    if (mView != null) mView.setPager(mActivationInfo);
                }

                @Override
                protected void onError(Throwable t) {
                    super.onError(t);
                    ErrorUiNotifier.showDialogBundled(1720, "activation.login_conf_failed");
                }
            }.execute();
        }
        return mView.getView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relies on mView being set, which holds between onCreateView and onDestroyView.
        mView.configChange(newConfig);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView.onDestroy();
        mView = null;
    }

    @Override
    public void setNavMenu() {
        // The action bar may be absent, hence the null check before hiding it.
        if (getActionBar() != null) getActionBar().hide();
    }
}
