package com.prirero.android.helpers;

import com.google.common.base.Strings;
import com.samskivert.mustache.Mustache;

import java.util.Collections;

/**
 * Renders {{...}} templates. Missing and null values render as "", nothing is HTML-escaped since
 * templates build URLs, JSON and colours.
 */
public class MustacheHelper {
    /**
     * One shared compiler. Templates are still compiled on every call.
     */
    protected static final Mustache.Compiler mCompiler = Mustache.compiler().escapeHTML(false).defaultValue("");

    public static String execute(String template, Object context) {
        // A null or empty template gives "" without compiling.
        if (Strings.isNullOrEmpty(template)) {
            return "";
        }
        // A null context becomes an empty map, so every variable renders as "".
        return mCompiler.compile(template).execute(context != null ? context : Collections.emptyMap());
    }
}
