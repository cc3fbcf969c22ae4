/*
 * Exposes the active event to app scripts: its identifiers, a set of sub-objects, a shared script
 * object and a way to revoke access. Identifier strings and the shared NativeObject are static, so
 * every AsEvent instance sees the same values. Each sub-object is built lazily with
 * AsObjectFactory using this object as parent and cached in a field for later reads; the lock is
 * the exception and is rebuilt on every read. revokeAccess hands the active event to a removal
 * task and shows a dialog only after the removal succeeds.
 */
package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.utils.AsObjectFactory;
import com.prirero.android.dialogs.SimpleDialog;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.lock.AsLock;
import com.prirero.android.tasks.RemoveEventTask;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Provides access to functionality and settings related to the current event.
 */
public class AsEvent extends AsScriptableObject {

    private static final long serialVersionUID = -6392418988346946772L;

    private static final String TAG = AsEvent.class.getSimpleName();

    /**
     * Static identifiers shared by all instances; each getter returns null until code outside
     * these getters assigns it.
     */
    public static String eid;
    public static String appeid;
    public static String actcode;
    public static String uuid;
    public static String shortcode;
    public static String pid;

    /**
     * Access to the device database.
     */
    public AsDatabase db;

    public AsLock lock;

    /**
     * Defines notifications
     */
    public AsLocalNotifications localNotifications;

    /**
     * Provides access to event settings.
     */
    public AsSettings settings;

    /**
     * Provides access to event-specific act-code/pax pair.
     */
    public AsActPax actPax;

    public AsUi ui;

    /**
     * Access to let us play with time.
     */
    public AsDatetime datetime;

    /**
     * Access to the i18n library.
     */
    public AsInternationalization i18n;

    /**
     * Access ctx.event.node...
     */
    public AsNode node;

    /**
     * Access to the mustache rendering engine.
     */
    public AsMustache mustache;

    /**
     * Object shared between scripts, created lazily.
     */
    public static NativeObject shared;

    /**
     * Revokes access to the event and shows the given message once done.
     * @param removalMessage A JS object containing title and body
     */
    @JSFunction
    public void revokeAccess(final NativeObject removalMessage) throws IllegalAccessException, InstantiationException, InvocationTargetException {

        /**
         * Remove the event and overriding onSuccess method to show the dialog
         */
        RemoveEventTask.RemoveEventAndClearUiTask removeEventAndClearUiTask = new RemoveEventTask.RemoveEventAndClearUiTask() {
            // Runs only when the removal task reports success, so a failed removal shows no
            // dialog.
            @Override
            protected void onSuccess(Boolean removingActiveEvent) {
                // The base handling runs before the dialog is shown, so the UI clearing done there
                // happens first.
                super.onSuccess(removingActiveEvent);

                // Title and body are read when the task succeeds, not when revokeAccess is called,
                // so edits the script makes to the object in the meantime are used.
                String title = CouchTyper.toString(removalMessage.get("title"));
                String message = CouchTyper.toString(removalMessage.get("body"));
                new SimpleDialog().showSelf(title, message);
            }
        };
        // The event captured here is the one active at call time, even if the active event changes
        // before the task runs.
        removeEventAndClearUiTask.safelyExecute(mApp.getActiveEvent());
    }


    @JSGetter
    public AsSettings getSettings() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // First read creates the settings object with this as parent; later reads return the
        // cached one. The other cached getters below follow the same pattern.
        if(settings == null) {
            settings = AsObjectFactory.newObject(this, AsSettings.class);
        }
        return settings;
    }

    @JSGetter
    public AsActPax getActPax() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (actPax == null) {
            actPax = AsObjectFactory.newObject(this, AsActPax.class);
        }
        return actPax;
    }

    @JSGetter
    public AsDatabase getDb() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if(db == null) {
            // Each AsEvent gets its own AsDatabase, but that class keeps its change listeners and
            // tracker in static state, so listeners added through one instance are shared by all.
            db = AsObjectFactory.newObject(this, AsDatabase.class);
        }
        return db;
    }

    @JSGetter
    public AsUi getUi() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (ui == null) {
            ui = AsObjectFactory.newObject(this, AsUi.class);
        }
        return ui;
    }

    @JSGetter
    public AsLock getLock() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // Not cached: every read of lock returns a new AsLock, so state set on one read is not
        // seen by the next.
        return AsObjectFactory.newObject(this, AsLock.class);
    }

    @JSGetter
    public AsDatetime getDatetime() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (datetime == null) {
            datetime = AsObjectFactory.newObject(this, AsDatetime.class);
        }
        return datetime;
    }

    @JSGetter
    public AsInternationalization getI18n() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (i18n == null) {
            i18n = AsObjectFactory.newObject(this, AsInternationalization.class);
        }
        return i18n;
    }

    @JSGetter
    public AsNode getNode() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if(node == null) {
            node = AsObjectFactory.newObject(this, AsNode.class);
        }
        return node;
    }

    @JSGetter
    public AsLocalNotifications getLocalNotifications() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (localNotifications == null) {
            localNotifications = AsObjectFactory.newObject(this, AsLocalNotifications.class);
        }
        return localNotifications;
    }

    @JSGetter
    public AsMustache getMustache() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (mustache == null) {
            mustache = AsObjectFactory.newObject(this, AsMustache.class);
        }
        return mustache;
    }

    @JSGetter
    public NativeObject getShared() {
        // Because shared is static, the same object is handed to every instance and script until
        // cleanShared runs; the next read after that starts a new empty object.
        if (shared == null) {
            shared = new NativeObject();
        }

        return shared;
    }

    public static void cleanShared() {
        // Only drops the reference; scripts still holding the old object keep it, but later reads
        // get a fresh one.
        shared = null;
    }

    @JSGetter
    public String getEid() {
        return eid;
    }

    @JSGetter
    public String getAppeid() {
        return appeid;
    }

    @JSGetter
    public String getUuid() {
        return uuid;
    }

    @JSGetter
    public String getActcode() {
        return actcode;
    }

    @JSGetter
    public String getShortcode() {
        return shortcode;
    }

    @JSGetter
    public String getPid() {
        return pid;
    }
}
