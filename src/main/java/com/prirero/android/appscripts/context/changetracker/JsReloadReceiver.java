package com.prirero.android.appscripts.context.changetracker;

import com.google.common.base.MoreObjects;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.appscripts.AsListenerFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class if part of the Document Changes implementation for AppScripts.
 * Extends (@see AppReloadReceiver) to provide additional functionality.
 * Whenever a document changes, this type notifies all of its registered listeners that are added with
 * {@link #addJsListener(AsListenerFunction)}
 * <p/>
 * Every registered listener is notified for the same document and all of them are notified on every document change.
 */
public class JsReloadReceiver extends AppReloadReceiver {

    /**
     * The list is guarded by this object's lock in add, remove and dispatch, so it is never
     * changed during onDocumentChanged.
     */
    final List<AsListenerFunction> registeredJsListeners = new LinkedList<AsListenerFunction>();

    public synchronized void addJsListener(AsListenerFunction jsListener) {
        registeredJsListeners.add(jsListener);
    }

    /**
     * Every listener with a matching id is removed, not only the first one.
     */
    public synchronized void removeJsListener(String listenerId) {
        Iterator<AsListenerFunction> iterator = registeredJsListeners.iterator();
        while (iterator.hasNext()) {
            AsListenerFunction jsListener = iterator.next();
            if (jsListener.getId().equals(listenerId)) {
                iterator.remove();
            }
        }
    }

    /**
     * This is read without the lock; the tracker calls it inside its own synchronized methods.
     */
    public boolean hasSingleListener() {
        // there will be single registered listener to pass the check
        return registeredJsListeners.size() == 1;
    }

    @Override
    protected void onNotify() {
        // no action here, the next method handles the document changes
    }

    /**
     * Listeners are triggered in the order they were added, and all of them get the same changed
     * document map.
     */
    @Override
    protected synchronized void onDocumentChanged(HashMap<String, Object> changedDoc) {
        Iterator<AsListenerFunction> jsListenerIt = registeredJsListeners.iterator();
        while (jsListenerIt.hasNext()) {
            AsListenerFunction jsListener = jsListenerIt.next();
            jsListener.trigger(changedDoc);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("registeredJsListeners", registeredJsListeners)
                .toString();
    }
}
