/*
 * Exposes an alert dialog to JavaScript. initializeDialog stores the script's dialog description
 * and creates the fragment; show then reads the title, message and buttons from that description
 * on an AppScripts worker and displays the fragment once an activity is visible; dismiss closes
 * that same fragment. initializeDialog must run before show or dismiss, because both use the
 * fragment and data it sets.
 */
package com.prirero.android.appscripts.context.ui;

import android.app.FragmentManager;

import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsPendingFunction;
import com.prirero.android.appscripts.AsRunnable;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.fragments.AlertDialogFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;

public class AsAlertDialog extends AsScriptableObject {

    private static final long serialVersionUID = 6308487099722446879L;
    private NativeObject dialogData;
    private AlertDialogFragment adaptedAlertDialogFragment;

    protected FragmentManager getFragmentManager() {
        return mApp.getJsFragmentManager();
    }

    public void initializeDialog(NativeObject dialogData) {
        this.dialogData = dialogData;
        adaptedAlertDialogFragment = new AlertDialogFragment();
    }

    @JSFunction
    public void show() {
        // Context and scope are captured on the calling thread before the work moves to a worker,
        // and this same pair is handed to every button's pending callback.
        final Context context = getContext();
        final Scriptable scope = getScope();
        Runnable showAlertRunnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {

                String title = CouchTyper.toString(dialogData.get("title"));
                String message = CouchTyper.toString(dialogData.get("message"));

                List<Map<String, Object>> buttons = new ArrayList<Map<String, Object>>();

                // Each button entry is cast to NativeObject and its action to Function, so an
                // entry of another shape throws ClassCastException inside the worker rather than
                // in the calling script.
                for (Object btnObject : CouchTyper.toList(dialogData.get("buttons"))) {
                    Map<String, Object> button = new HashMap<String, Object>();

                    Function clickBehavior = (Function) ((NativeObject) btnObject).get("action");
                    AsPendingFunction callBackFunction = new AsPendingFunction(clickBehavior, context, scope);
                    // Each button becomes a map holding the wrapped click callback and its title,
                    // so two buttons give a list of two such maps.
                    button.put("appscript_action", callBackFunction);

                    button.put("title", CouchTyper.toString((((NativeObject) btnObject).get("title"))));

                    buttons.add(button);
                }

                adaptedAlertDialogFragment.setButtons(buttons);
                adaptedAlertDialogFragment.setTitle(title);
                adaptedAlertDialogFragment.setMessage(message);

                // JS UI Context could be not visible when the alert is initialized, make sure to display
                // it when the app becomes visible again
                AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                    @Override
                    public void onAppVisible(FragmentManager currentFragmentManager) {
                        adaptedAlertDialogFragment.show(currentFragmentManager, "AlertDialogFragment");
                    }
                });
            }
        };

        AsExecutor.getInstance().executeAppScriptsWorkers(showAlertRunnable);
    }

    @JSFunction
    public void dismiss() {
        // Acts on the fragment created by initializeDialog, so calling dismiss before that throws
        // NullPointerException.
        adaptedAlertDialogFragment.dismiss();
    }
}
