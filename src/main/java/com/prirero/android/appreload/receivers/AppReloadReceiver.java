/*
 * Turns every reload broadcast into two calls in a fixed order: first onNotify, then
 * onDocumentChanged with the changed document, which may be null.
 */
package com.prirero.android.appreload.receivers;

import com.prirero.android.appreload.BaseAppReloadReceiver;

import java.util.HashMap;

/**
 * Handles every reload at once: {@link #onNotify()} then {@link #onDocumentChanged(HashMap)}.
 */
public abstract class AppReloadReceiver extends BaseAppReloadReceiver {

    @Override
    protected void onAppReload(HashMap<String, Object> changedDoc) {
        onNotify();
        onDocumentChanged(changedDoc);
    }

    protected abstract void onNotify();

    protected abstract void onDocumentChanged(HashMap<String, Object> changedDoc);
}
