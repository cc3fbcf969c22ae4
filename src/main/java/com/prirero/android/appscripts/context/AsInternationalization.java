/*
 * Exposes translation to scripts. The language getter reports the current or event language, and
 * tr and trdata translate in two tries: first the requested language, then a fallback. The
 * requested language defaults to the current language and the fallback to English, and script
 * values that are null or undefined keep those defaults. Inputs of the wrong type are returned
 * untouched.
 */
package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.TrHelper;

import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class AsInternationalization extends AsScriptableObject {

    private static final long serialVersionUID = -8607995161437588063L;
    /**
     * One helper instance serves both lookup methods, while getLanguage fetches the instance again
     * instead of reading this field.
     */
    private final TrHelper mTrHelper = TrHelper.getInstance();

    @JSGetter
    public String getLanguage() {
        return TrHelper.getInstance().getCurrentOrEventLanguage();
    }

    @JSGetter
    public String getLocale() {
        return DeviceHelper.getSystemDefaultLocale();
    }

    @JSFunction
    public Object tr(Object object, Object language, Object fallback) {
        // Only strings are translated; numbers, objects and any other values come back exactly as
        // given.
        if (object instanceof String) {
            String key = CouchTyper.toString(object);
            String lang = getLanguage();
            String defaultLang = Locale.ENGLISH.getLanguage();

            if (!isNullOrUndefined(language)) {
                lang = CouchTyper.toString(language);
            }

            if (!isNullOrUndefined(fallback)) {
                defaultLang = CouchTyper.toString(fallback);
            }
            // The code treats a result equal to the key as a miss: if "welcome" has no entry for
            // "fr" and comes back as "welcome", the lookup is retried with the fallback language.
            String attempt = mTrHelper.findWithProvidedLanguage(key, lang);

            // We attempt to translate using default language
            if (attempt.equals(key)) {
                attempt = mTrHelper.findWithProvidedLanguage(key, defaultLang);
            }
            return attempt;
        }
        return object;
    }

    @JSFunction
    public Object trdata(Object object, Object language, Object fallback) {
        // The script object is converted to a Java map and passed to the helper with the language.
        // Here a miss is a null result rather than the key echoed back, and if the fallback also
        // misses, null is returned to the script.
        if (object instanceof NativeObject) {
            Map<String, Object> translations = CouchTyper.toMap(object);
            String lang = getLanguage();
            String defaultLang = Locale.ENGLISH.getLanguage();

            if (!isNullOrUndefined(language)) {
                lang = CouchTyper.toString(language);
            }

            if (!isNullOrUndefined(fallback)) {
                defaultLang = CouchTyper.toString(fallback);
            }

            Object attempt = mTrHelper.getTranslationForLanguage(lang, translations);

            // We attempt to translate using default language
            if (attempt == null) {
                attempt = mTrHelper.getTranslationForLanguage(defaultLang, translations);
            }

            return attempt;
        }

        return object;
    }
}
