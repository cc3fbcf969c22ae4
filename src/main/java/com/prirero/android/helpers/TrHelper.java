package com.prirero.android.helpers;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Translations. Both the event's "i18n" document and the bundled asset i18n.json hold one table
 * per language, e.g. {"en": {"general": {"ok": "OK"}}, "fr": {"general.ok": "OK"}}; a key is
 * looked up whole first, then walked on its dots.
 */
public class TrHelper {
    protected static final String TAG = TrHelper.class.getSimpleName();
    protected static final String BUNDLED_FILE = "i18n.json";
    protected static final String DEFAULT_LANGUAGE = Locale.ENGLISH.getLanguage();
    private static final TrHelper sInstance = new TrHelper();

    /**
     * Loaded on first use. After a read failure it stays empty for the rest of the process.
     */
    protected Map<String, Object> mBundled;
    /**
     * The document the cached languages were built from, compared by identity.
     */
    protected Map<String, Object> mAllowedLanguagesDoc;
    protected Set<String> mAllowedLanguages;

    public static TrHelper getInstance() {
        return sInstance;
    }

    //---------------------------------------------------------------------------------------
    // Lookups
    //---------------------------------------------------------------------------------------

    /**
     * The event's translation in the current language, else in English, else the bundled one,
     * else the key itself
     */
    public String find(String key) {
        String result = lookupInLanguages(getEventTranslations(), key);
        return result != null ? result : findBundled(key);
    }

    /**
     * Bundled translation only, the key itself when missing
     */
    public String findBundled(String key) {
        String result = lookupInLanguages(getBundled(), key);
        return result != null ? result : key;
    }

    public String findStatic(String key) {
        return findBundled(key);
    }

    public String findAndFormat(String key, Object... args) {
        // With no translation, the key itself becomes the format pattern.
        return String.format(find(key), args);
    }

    /**
     * Bundled translation of the key scoped to the nav type, e.g. "camera_nav.no_access"
     */
    public String findNative(String key, String navType) {
        // E.g. key "no_access" with navType "camera_nav" looks up "camera_nav.no_access".
        return findBundled(navType + "." + key);
    }

    /**
     * The nav document's own i18n override first, then the event translation, then the bundled one
     */
    public String findNative(String key, String navType, Map<String, Object> i18n) {
        // The override uses the plain key, the event table the nav-scoped key. A null i18n skips
        // the override.
        String result = lookupInLanguages(i18n, key);
        if (result == null) {
            result = lookupInLanguages(getEventTranslations(), navType + "." + key);
        }
        return result != null ? result : findNative(key, navType);
    }

    public String findWithProvidedLanguage(String key, String lang) {
        // Only the given language, with no English fallback.
        String result = lookup(getEventTranslations(), lang, key);
        if (result == null) {
            result = lookup(getBundled(), lang, key);
        }
        return result != null ? result : key;
    }

    /**
     * Value of the key in a description map, whose value may be one text per language
     */
    public String findWithSystemLanguage(String key, Map<String, Object> values) {
        // Order: device language, then English, then whichever entry the map yields first. Null
        // when the key is absent or its map is empty.
        Object value = values.get(key);
        if (value instanceof Map) {
            Map<String, Object> perLanguage = CouchTyper.toMap(value);
            value = perLanguage.get(DeviceHelper.getSystemDefaultLanguage());
            if (value == null) {
                value = perLanguage.get(DEFAULT_LANGUAGE);
            }
            if (value == null && !perLanguage.isEmpty()) {
                value = perLanguage.values().iterator().next();
            }
        }
        return value != null ? CouchTyper.toString(value) : null;
    }

    public Object getTranslationForLanguage(String lang, Map<String, Object> translations) {
        return translations.get(lang);
    }

    /**
     * The text for the device locale ("fr_FR"), its language ("fr") or the event language
     */
    public String getStringByCurrentOrEventLocale(Map<String, Object> perLocale) {
        Object value = perLocale.get(DeviceHelper.getSystemDefaultLocale());
        if (value == null) {
            value = perLocale.get(DeviceHelper.getSystemDefaultLanguage());
        }
        if (value == null) {
            value = perLocale.get(getCurrentOrEventLanguage());
        }
        return value != null ? CouchTyper.toString(value) : null;
    }

    //---------------------------------------------------------------------------------------
    // Languages
    //---------------------------------------------------------------------------------------

    /**
     * The device language when the event offers it, else English when offered, else the event's
     * first language
     */
    public String getCurrentOrEventLanguage() {
        String lang = DeviceHelper.getSystemDefaultLanguage();
        List<String> allowed = new ArrayList<>(getAllowedLanguages());
        // Without event languages (no event, or no language tables) the device language is
        // returned unchecked.
        if (allowed.isEmpty() || allowed.contains(lang)) {
            return lang;
        }
        // E.g. device "de" with an event offering "fr" and "en" gives "en". Offering "fr" and "it"
        // gives "fr", the first in the document's iteration order.
        return allowed.contains(DEFAULT_LANGUAGE) ? DEFAULT_LANGUAGE : allowed.get(0);
    }

    /**
     * Forgets the languages of the previous event
     */
    public synchronized void cleanAllowedLanguage() {
        mAllowedLanguages = null;
        mAllowedLanguagesDoc = null;
    }

    /**
     * Rebuilt whenever another translation document instance is active, so switching events
     * refreshes it. Keys starting with "_" and non-object values are not languages.
     */
    protected synchronized Set<String> getAllowedLanguages() {
        Map<String, Object> doc = getEventTranslations();
        if (mAllowedLanguages == null || mAllowedLanguagesDoc != doc) {
            Map<String, Object> tables = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : doc.entrySet()) {
                if (!entry.getKey().startsWith("_") && entry.getValue() instanceof Map) {
                    tables.put(entry.getKey(), entry.getValue());
                }
            }
            mAllowedLanguages = tables.keySet();
            mAllowedLanguagesDoc = doc;
        }
        return mAllowedLanguages;
    }

    //---------------------------------------------------------------------------------------
    // Tables
    //---------------------------------------------------------------------------------------

    protected Map<String, Object> getEventTranslations() {
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        Map<String, Object> doc = event != null ? event.getTranslationDocument() : null;
        // Never null: empty when no event is active or it has no translation document.
        return doc != null ? doc : Collections.<String, Object>emptyMap();
    }

    @SuppressWarnings("unchecked")
    protected synchronized Map<String, Object> getBundled() {
        // Synchronized so the asset is read and parsed once.
        if (mBundled == null) {
            try {
                InputStream in = PrireRoApplication.getInstance().getAssets().open(BUNDLED_FILE);
                try {
                    mBundled = ObjectMapperFactory.getObjectMapper().readValue(in, Map.class);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                PrireRoLog.e(TAG, "Unable to read bundled translations", e);
                // The failure is logged once; lookups then fall back to the key.
                mBundled = Collections.emptyMap();
            }
        }
        return mBundled;
    }

    /**
     * Current language first, then English
     */
    protected String lookupInLanguages(Map<String, Object> tables, String key) {
        // A null table or key counts as missing.
        if (tables == null || key == null) {
            return null;
        }
        String result = lookup(tables, getCurrentOrEventLanguage(), key);
        return result != null ? result : lookup(tables, DEFAULT_LANGUAGE, key);
    }

    protected String lookup(Map<String, Object> tables, String lang, String key) {
        // A language entry that is not an object is treated as missing.
        Object value = tables.get(lang);
        if (!(value instanceof Map)) {
            return null;
        }
        Map<String, Object> table = CouchTyper.toMap(value);
        // The whole key first, so a flat "general.ok" wins over a nested one.
        value = table.get(key);
        if (value == null) {
            value = table;
            // E.g. "general.ok" walks table["general"]["ok"]; a missing or non-object step gives
            // null.
            for (String part : key.split("\\.")) {
                value = value instanceof Map ? CouchTyper.toMap(value).get(part) : null;
            }
        }
        // Only strings count; a number or object at the key counts as missing.
        return value instanceof String ? (String) value : null;
    }
}
