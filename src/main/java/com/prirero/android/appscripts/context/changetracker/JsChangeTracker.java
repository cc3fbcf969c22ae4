package com.prirero.android.appscripts.context.changetracker;

import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Verify;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appscripts.AsListenerFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * This Singleton class allows every document to be tracked for changes by AppScripts' JS code.
 * Works together with JsReloadReceiver(s), the receivers are active when the first JS listener is registered for a specific
 * documentId and are inactive when all listeners are unregistered. Next time listeners are registered at least
 * one new JsReloadReceiver is created.
 */
public class JsChangeTracker {

    /**
     * The instance is created lazily and without synchronization, so the first call to getInstance
     * should come from a single thread.
     */
    private static JsChangeTracker instance;
    private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());

    // an easy access to the created JsReloadReceiver(s)
    final Map<String, JsReloadReceiver> registeredReceivers = new HashMap<String, JsReloadReceiver>();
    // an easy way to know which JsReloadReceiver hold a specific registered listener.
    final Map<String, String> listenerIdsToDocIds = new HashMap<String, String>();

    private JsChangeTracker() {
    }

    public static JsChangeTracker getInstance() {
        if (instance == null) {
            instance = new JsChangeTracker();
        }

        return instance;
    }


    /**
     * Adds a JS listener for the specified docId.
     *
     * @param docIdToListen      the id of the document to listen for changes
     * @param jsListenerFunction the JS function notified on document changes
     * @param jsContext          the JS context
     * @param jsScope            the JS scope
     * @return the addded listener's id
     */
    public synchronized String addJsListener(String docIdToListen, Function jsListenerFunction, Context jsContext, Scriptable jsScope) {

        // Both checks run before any receiver is created, so bad input never leaves an empty,
        // registered receiver behind.
        Verify.verifyNotNull(docIdToListen, "Not null docId is required");
        Verify.verifyNotNull(jsListenerFunction, "Listener function is required");

        JsReloadReceiver jsReloadReceiver = getReloadReceiverForAdding(docIdToListen);

        // wrapping the js callback function with some additional data
        // the object will be notified when a document change occurs
        AsListenerFunction docChangeListener = new AsChangesListenerFunction(jsListenerFunction, docIdToListen, jsContext, jsScope);
        // appending it to the reload receiver, everytime a document (with id == docIdToListen) changes
        // this listener will be notified
        jsReloadReceiver.addJsListener(docChangeListener);

        // The id is read after the listener is added, and this same prefixed value must be handed
        // back to removeJsListener.
        String listenerId = docChangeListener.getId();

        // add it so the easy access knows which receiver knows about that listener
        listenerIdsToDocIds.put(listenerId, docIdToListen);

        return listenerId;
    }

    public synchronized void removeJsListener(String listenerId) {

        Verify.verifyNotNull(listenerId, "Non null listenerId is required");

        // The mapping is removed first, so a second removal of the same id fails the check below
        // instead of touching a receiver.
        String listenedDocId = listenerIdsToDocIds.remove(listenerId);

        Verify.verifyNotNull(listenedDocId, "Listener " + listenerId + " is not registered");

        // This unregisters the receiver when this listener is its last one, so the listener is
        // dropped from a receiver that no longer gets broadcasts.
        JsReloadReceiver jsReloadReceiver = getReloadReceiverForRemoving(listenedDocId);

        jsReloadReceiver.removeJsListener(listenerId);
    }

    /**
     * Only the first listener for a document creates and registers a receiver; later listeners
     * reuse it, so there is one broadcast registration per document.
     */
    private JsReloadReceiver getReloadReceiverForAdding(String docIdToListen) {
        JsReloadReceiver jsReloadReceiver = registeredReceivers.get(docIdToListen);
        // the first listener is registered for the specified docId
        // document change notifications get enabled
        if (jsReloadReceiver == null) {
            // there should be single receiver per docId, no need to have more than one reload receiver
            // that handles particular doc
            jsReloadReceiver = new JsReloadReceiver();
            registeredReceivers.put(docIdToListen, jsReloadReceiver);

            // register the js reload receiver so that it's listener functions will be notified about
            // listened document changes
            broadcastManager.registerReceiver(jsReloadReceiver, new AppReloadFilter(docIdToListen));

        }
        return jsReloadReceiver;
    }

    /**
     * This must be called before the listener is removed from the receiver, because the
     * single-listener check counts the listener that is about to go.
     */
    private JsReloadReceiver getReloadReceiverForRemoving(String docIdToListen) {
        JsReloadReceiver jsReloadReceiver = registeredReceivers.get(docIdToListen);

        // If duplicate ids ever share a receiver, this check never fires and the receiver stays
        // registered.
        if (jsReloadReceiver.hasSingleListener()) {
            // the last listener is being unregistered from listening docId changes
            // stop the listening (@see JsReloadReceiver)
            registeredReceivers.remove(docIdToListen);
            broadcastManager.unregisterReceiver(jsReloadReceiver);
        }
        return jsReloadReceiver;
    }

    /**
     * The receiver is removed from the map before it is unregistered, so a later add for this
     * document creates a fresh receiver.
     */
    public synchronized void removeAllDocJsListeners(String listenedDocId) {

        Verify.verifyNotNull(listenedDocId, "Not null docId is required");

        // remove the whole  reload receiver keeping a reference to all the js listeners
        JsReloadReceiver jsReloadReceiver = registeredReceivers.remove(listenedDocId);

        // stop to listen every document change
        // from now on all js listeners registered for that docId will not be notified
        broadcastManager.unregisterReceiver(jsReloadReceiver);

        // remove the listener's ids (keys) whose values hold the specified docId
        Iterator<Map.Entry<String, String>> iterator = listenerIdsToDocIds.entrySet().iterator();
        // Every id mapped to this document is dropped, so a later removeJsListener on one of them
        // fails the not-registered check.
        while (iterator.hasNext()) {
            Map.Entry<String, String> listenerIdToDocId = iterator.next();
            if (listenedDocId.equals(listenerIdToDocId.getValue())) {
                iterator.remove();
            }
        }
    }

    /**
     * Every receiver is unregistered before the maps are cleared, so no broadcast can reach a
     * listener from the unloaded app.
     */
    public synchronized void removeAllListenersOnUnload() {
        Iterator<JsReloadReceiver> reloadReceiverIterator = registeredReceivers.values().iterator();
        while (reloadReceiverIterator.hasNext()) {
            JsReloadReceiver reloadReceiver = reloadReceiverIterator.next();
            broadcastManager.unregisterReceiver(reloadReceiver);
            reloadReceiverIterator.remove();
        }

        listenerIdsToDocIds.clear();
    }
}
