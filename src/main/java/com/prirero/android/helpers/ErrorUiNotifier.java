/*
 * Shows an error to the user as a dialog or a toast, with its numeric code appended to the
 * message. Dialog texts go through TrHelper, using find or, in the bundled-only variant,
 * findBundled. show then packs title and message into a DialogFragment's arguments and hands the
 * showing to AppHelper's visible-activity callback. Toasts are posted to the main looper, so they
 * can be requested from any thread.
 */
package com.prirero.android.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.prirero.android.PrireRoApplication;

/**
 * Shows user-facing errors, from any thread, with their UI error code (see UiErrorsCodes). A key
 * is translated, any other text is shown as it is.
 */
public class ErrorUiNotifier {
    protected static final TrHelper mTrHelper = TrHelper.getInstance();

    public static void showDialog(int code, String trKey) {
        showDialog(code, trKey, null);
    }

    public static void showDialog(int code, String keyOrText, String title) {
        // A null title falls back to the translated "general.error". Both title and message go
        // through find, so a caller's title may itself be a key.
        show(title != null ? mTrHelper.find(title) : mTrHelper.find("general.error"),
                withCode(mTrHelper.find(keyOrText), code));
    }

    /**
     * For screens without an event: only the app's bundled translations are used
     */
    public static void showDialogBundled(int code, String trKey) {
        show(mTrHelper.findBundled("general.error"), withCode(mTrHelper.findBundled(trKey), code));
    }

    public static void toast(final int code, final String keyOrText) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PrireRoApplication.getInstance(),
                        withCode(mTrHelper.find(keyOrText), code), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * For example, message "Upload failed" and code 42 give "Upload failed (42)".
     */
    protected static String withCode(String message, int code) {
        return message + " (" + code + ")";
    }

    protected static void show(String title, String message) {
        final ErrorDialogFragment dialog = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        // The dialog is not shown here. AppHelper calls back with the FragmentManager to show it
        // into, under the tag "error_dialog".
        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager currentFragmentManager) {
                dialog.show(currentFragmentManager, "error_dialog");
            }
        });
    }

    /**
     * The title and message are read from the arguments rather than from fields, so a recreated
     * fragment rebuilds the same dialog. The public static nested class is what lets the framework
     * re-instantiate it.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
