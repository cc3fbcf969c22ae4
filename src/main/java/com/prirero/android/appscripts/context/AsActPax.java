/*
 * Exposes to scripts a property map held in static fields, so every instance sees the same data,
 * which Java code fills before scripts call toObject or get. Scripts can register change listeners
 * for the active person document through the shared JsChangeTracker; listeners are keyed by the
 * person document id from DocsId, and adding a listener or removing them all fails verification
 * when no person is active.
 */
package com.prirero.android.appscripts.context;

import com.google.common.base.Verify;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.context.changetracker.JsChangeTracker;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.prirero.android.metadata.DocsId;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;

public class AsActPax extends AsScriptableObject {
    private static final long serialVersionUID = -4369321193544088110L;

    public static Map<String, Object> properties = new HashMap<>();

    private static JsChangeTracker jsDocChangeTracker = JsChangeTracker.getInstance();

    public AsActPax() {
    }

    public static void setProperties(Map<String, Object> props) {
        // The reference is stored directly, so later addProperty calls write into the map passed
        // in here.
        properties = props;
    }

    public static void addProperty(String key, Object property) {
        properties.put(key, property);
    }

    /**
     * Inserts personExtensions into the properties map prior to its wrapping
     * into JsObject
     */
    public static void addActivatedPersonExtensionProperty(String key, Object property) {
        // Extension values sit nested under "_ext". When toNullableMap yields null, a new map is
        // stored there first, so repeated calls collect into one nested map.
        Map<String, Object> personExtensions = CouchTyper.toNullableMap(properties.get("_ext"));

        if (personExtensions == null) {
            personExtensions = new HashMap<>();
            properties.put("_ext", personExtensions);
        }
        personExtensions.put(key, property);
    }

    @JSFunction
    public Object toObject() {
        // Wraps the whole static map with the current context and this object as scope; a null map
        // returns null.
        return wrapToJs(properties);
    }
    
    private Scriptable wrapToJs(Object javaObjectToWrap) {
        return javaObjectToWrap == null ? null
                : getContext().getWrapFactory()
                .wrapNewObject(getContext(), getScope(), javaObjectToWrap);
    }

    @JSFunction
    public Object get(String prop) {
        return properties.get(prop);
    }

    @JSFunction
    public String addEventListener(String event, Function listener) {
        // Only "change" is accepted; any other name throws VerifyException.
        Verify.verify("change".equals(event), "Unsupported event: " + event);

        String personDocId = DocsId.getPerson();
        Verify.verifyNotNull(personDocId, "No Active Person for now");

        // The returned tracker id is what a script later passes to removeEventListener.
        return jsDocChangeTracker.addJsListener(personDocId, listener, getContext(), getScope());
    }

    @JSFunction
    public void removeEventListener(String listenerId) {
        jsDocChangeTracker.removeJsListener(listenerId);
    }

    @JSFunction
    public void removeAllEventListeners() {
        String personDocId = DocsId.getPerson();
        Verify.verifyNotNull(personDocId, "No Active Person for now");

        // Only listeners under the currently active person's document id are removed.
        jsDocChangeTracker.removeAllDocJsListeners(personDocId);
    }
}
