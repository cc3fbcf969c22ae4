/*
 * Exposes one static settings map to scripts, readable by single keys, dotted paths or lists of
 * keys. Nested maps found along a path are wrapped in AsSubSettings so scripts can keep calling
 * get and toObject on them. "change" listeners are kept in the shared change tracker under the
 * "settings" key. setProperties replaces the whole map for every instance.
 */
package com.prirero.android.appscripts.context;

import com.google.common.base.Verify;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.context.changetracker.JsChangeTracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSFunction;

public class AsSettings extends AsScriptableObject {
    private static final long serialVersionUID = -2404619263878694432L;

    /**
     * setProperties swaps this reference, so the map passed in stays live and later addProperty
     * calls write into it.
     */
    public static Map<String, Object> properties = new HashMap<>();

    private static JsChangeTracker jsDocChangeTracker = JsChangeTracker.getInstance();

    public static void setProperties(Map<String, Object> properties) {
        AsSettings.properties = properties;
    }

    public static void addProperty(String key, Object val) {
        properties.put(key, val);
    }

    public static Object getProperty(String key) {
        return getParam(key, properties);
    }

    @JSFunction
    public Object toObject() {
        return properties;
    }

    @Override
    @JSFunction
    public Object get(Object props) {
        // A string is read as a single key or a dotted path; any other argument is treated as a
        // list of keys.
        return (props instanceof String) ?
                getParam((String) props, properties) : getParamList((List) props, properties);
    }

    @JSFunction
    public String addEventListener(final String eventName, Function callbackFunction) {
        // Verify throws for any event name other than "change", so nothing is registered in that
        // case.
        Verify.verify("change".equals(eventName), "Unsupported event: " + eventName);
        return jsDocChangeTracker.addJsListener("settings", callbackFunction, getContext(),
                getScope());
    }

    @JSFunction
    public void removeEventListener(final String id) {
        jsDocChangeTracker.removeJsListener(id);
    }

    @JSFunction
    public void removeAllEventListeners() {
        jsDocChangeTracker.removeAllDocJsListeners("settings");
    }

    public static Object getParam(final String prop, Map<String, Object> properties) {
        Object res;
        // A key without a dot is looked up directly. "a.b.c" is split into ["a","b","c"] and
        // walked by getParamList.
        if (!prop.contains(".")) {
            res = properties.get(prop);
        } else {
            List<String> path = Arrays.asList(prop.split("\\."));
            res = getParamList(path, properties);
        }

        // getParamList has already wrapped its maps, so in practice this check only wraps the
        // result of a direct lookup.
        if (res instanceof Map) {
            res = new AsSubSettings((Map) res);
        }

        return res;
    }

    /**
     * Walks one level per key, and a missing or null value at any step returns null. A plain value
     * does not stop the walk: the next key is looked up in the last map reached, so {a:1, b:2}
     * with ["a","b"] yields 2. An empty list yields null.
     */
    public static Object getParamList(final List<String> props, Map<String, Object> properties) {
        Object res = null;
        Map<String, Object> last = properties;
        for (String prop : props) {
            if (last.get(prop) == null) {
                return null;
            } else if (last.get(prop) instanceof Map) {
                last = (Map<String, Object>) last.get(prop);
                res = last;
            } else {
                res = last.get(prop);
            }
        }

        // Wrapping the map lets scripts chain reads such as get("a").get("b").
        if (res instanceof Map) {
            res = new AsSubSettings((Map) res);
        }
        return res;
    }

    /**
     * A view over one nested map that resolves keys with the same static helpers as the top level.
     */
    public static class AsSubSettings {
        public Map<String, Object> properties = new HashMap<>();

        public AsSubSettings(Map<String, Object>  properties) {
            this.properties = properties;
        }

        @JSFunction
        public Object toObject() {
            return properties;
        }

        @JSFunction
        public Object get(Object props) {
            return (props instanceof String) ?
                    getParam((String) props, properties) : getParamList((List) props, properties);
        }
    }
}
