/*
 * Builds the activation pager, with one PageFragment per entry of ActivationInfo.pages, each given
 * its page map as a fragment argument. The page's "type" decides what the send button does with
 * the typed text. It either starts a sync with the text as activation code, or runs
 * ActivateByEmailTask, or posts user name and password to a directory-service endpoint. On a
 * successful login, the full-screen container is replaced with the invitations pager once the app
 * is visible. Page texts go through TrHelper, and the e-mail confirmation goes through
 * ActivationHelper.translateBranding.
 */
package com.prirero.android.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.fragments.EventsInvitationsPagerFragment;
import com.prirero.android.fragments.SyncFragment;
import com.prirero.android.helpers.ActivationHelper;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.ActivationInfo;
import com.prirero.android.tasks.ActivateByEmailTask;
import com.prirero.android.tasks.LoadInvitationsFromThirdPartyLoginTask;

import java.util.HashMap;
import java.util.Map;

/** One page per entry of the activation config's pages, showing its "title" and "subtitle". */
public class ActivationPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * getItem and getCount both index pages directly, so position n always shows pages[n].
     */
    protected final ActivationInfo mActivationInfo;

    public ActivationPagerAdapter(FragmentManager fm, ActivationInfo activationInfo) {
        super(fm);
        mActivationInfo = activationInfo;
    }

    @Override
    public Fragment getItem(int position) {
        // The page map travels in the arguments, so a fragment the pager recreates from saved
        // state gets the same page back.
        PageFragment page = new PageFragment();
        Bundle args = new Bundle();
        // Copied into a HashMap so the value put in the Bundle is Serializable.
        args.putSerializable(PageFragment.PAGE, new HashMap<>(CouchTyper.toMap(mActivationInfo.pages.get(position))));
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return mActivationInfo.pages.size();
    }

    /**
     * A page of type "code" activates the typed code, "email" asks for the invitations (or, with
     * "legacy", the codes) of the typed e-mail address, "tpl" logs in at the directory service's
     * "endpoint" with the typed user name and password and opens the invitations.
     */
    public static class PageFragment extends Fragment {
        static final String PAGE = "page";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Unchecked cast of the HashMap stored by getItem.
            final Map<String, Object> page = (Map<String, Object>) getArguments().getSerializable(PAGE);
            final String type = CouchTyper.toString(page.get("type"));
            View layout = inflater.inflate(R.layout.page_activation, container, false);
            ((TextView) layout.findViewById(R.id.title)).setText(TrHelper.getInstance().find(CouchTyper.toString(page.get("title"))));
            ((TextView) layout.findViewById(R.id.subtitle)).setText(TrHelper.getInstance().find(CouchTyper.toString(page.get("subtitle"))));
            final EditText input = (EditText) layout.findViewById(R.id.input);
            final EditText password = (EditText) layout.findViewById(R.id.password);
            // The password field is shown only on "tpl" pages.
            password.setVisibility("tpl".equals(type) ? View.VISIBLE : View.GONE);
            layout.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The typed text is trimmed; the password below is taken as typed.
                    String text = input.getText().toString().trim();
                    // A page whose type is none of "code", "email" or "tpl" does nothing on send.
                    if ("code".equals(type)) {
                        SyncFragment.startSyncFragmentWithActCode(text, true);
                    } else if ("email".equals(type)) {
                        // The raw "legacy" value of the page is passed as the task's second
                        // argument next to the address; on success the page's "done" text is
                        // shown.
                        new ActivateByEmailTask() {
                            @Override
                            protected void onSuccess(Void result) {
                                // Uses the application context, so the toast does not depend on
                                // this fragment still being attached.
                                Toast.makeText(PrireRoApplication.getInstance(), ActivationHelper.translateBranding(CouchTyper.toString(page.get("done"))), Toast.LENGTH_LONG).show();
                            }
                        }.execute(text, page.get("legacy"));
                    } else if ("tpl".equals(type)) {
                        Map<String, String> post = new HashMap<>();
                        post.put("username", text);
                        post.put("password", password.getText().toString());
                        // The login URL is the current directory-service URL with the page's
                        // "endpoint" appended.
                        new LoadInvitationsFromThirdPartyLoginTask(DirectoryService.getDsUrl() + CouchTyper.toString(page.get("endpoint")), post) {
                            @Override
                            protected void success(ThirdPartyLoginResponse response) {
                                final Fragment events = new EventsInvitationsPagerFragment();
                                Bundle args = new Bundle();
                                args.putBoolean("show_invitations", true);
                                args.putString("new_account", response.accountName);
                                events.setArguments(args);
                                // The transaction waits for a visible activity and uses
                                // commitAllowingStateLoss, since the task may finish after the
                                // activity has saved its state.
                                AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                                    @Override
                                    public void onAppVisible(FragmentManager fm) {
                                        fm.beginTransaction().replace(R.id.fullscreen_container, events, "events").commitAllowingStateLoss();
                                    }
                                });
                            }

                            @Override
                            protected void failed(int code) {
                                // The HTTP code is not used; every failure shows the same bundled
                                // dialog.
                                ErrorUiNotifier.showDialogBundled(1705, "account.tpl.login_failed");
                            }
                        }.execute();
                    }
                }
            });
            return layout;
        }
    }
}
