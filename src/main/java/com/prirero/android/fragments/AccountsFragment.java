/*
 * Lists the keys of the cached me document's accounts map in a plain list. Tapping a key opens a
 * confirmation dialog. Confirming removes the key from the cached document and saves it on a
 * background task. Only after the save succeeds is the row dropped from the adapter and the
 * subclass's reloadEventList hook called. On failure an error dialog is shown and the list is left
 * as it is.
 */
package com.prirero.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.MeDocument;

import java.util.ArrayList;

/**
 * The user's invitation accounts (e-mail or third-party login). Tapping one offers to remove it;
 * after a removal is saved the events list is reloaded.
 */
public abstract class AccountsFragment extends CoreFragment {

    protected ArrayAdapter<String> mAdapter;

    /**
     * Subclass hook that runs only after a removal has been saved, so the events shown can be
     * refreshed for the remaining accounts.
     */
    public abstract void reloadEventList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwnToolbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // The adapter works on a new list copied from the key set, so the list and the map are
        // separate. removeAccount updates each one on its own.
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<>(MeDocument.getCachedMeDocument().getAccounts().keySet()));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmRemoval(mAdapter.getItem(position));
            }
        });
        getPrireRoActivity().showHideSlidingPanels(false);
        return list;
    }

    /**
     * The dialog shows the raw account key as its message. The negative button has no listener, so
     * cancelling only closes the dialog.
     */
    protected void confirmRemoval(final String accountId) {
        new AlertDialog.Builder(getActivity())
                .setMessage(accountId)
                .setPositiveButton(mTrHelper.findBundled("general.delete"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAccount(accountId);
                    }
                })
                .setNegativeButton(mTrHelper.findBundled("general.cancel"), null)
                .show();
    }

    protected void removeAccount(final String accountId) {
        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                // The cached document is changed in place before saving. If saveMeDocument throws,
                // the key is already gone from the cached copy while the adapter still lists it.
                MeDocument me = MeDocument.getCachedMeDocument();
                me.getAccounts().remove(accountId);
                me.saveMeDocument();
            }

            @Override
            protected void onSuccess() {
                // Runs on the success callback after the save, so the row disappears only once the
                // change is stored.
                mAdapter.remove(accountId);
                reloadEventList();
            }

            @Override
            protected void onError(Throwable t) {
                super.onError(t);
                ErrorUiNotifier.showDialogBundled(1600, "general.operation_failed");
            }
        }.execute();
    }

    @Override
    public void setTitle() {
        setTitle(mTrHelper.findBundled("account.title"));
    }

    @Override
    public void setNavMenu() {
        getActionBar().show();
        clearMenu();
    }
}
