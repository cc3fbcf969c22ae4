/*
 * Static converters that treat Java null and Rhino's Undefined alike as no value. Numbers convert
 * through Number and other values through their trimmed text, so "12" and 12.0 both give 12.
 * Failures end in null, and the two-argument variants replace null with a default. A matching map
 * or list is returned as the same object, cast but not copied.
 */
package com.prirero.android.helpers;

import org.mozilla.javascript.Undefined;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lenient conversions of values read from JSON documents and from scripts
 */
public class CouchTyper {

    protected static boolean isNull(Object value) {
        return value == null || value instanceof Undefined;
    }

    /**
     * "" for null; whole numbers are written without decimals, so a script's 5 gives "5"
     */
    public static String toString(Object value) {
        if (isNull(value)) {
            return "";
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // The rint test catches whole values, while infinity is excluded and prints as
            // "Infinity". NaN fails the test too, so 5.0 gives "5" and 5.5 stays "5.5".
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return String.valueOf((long) d);
            }
        }
        return value.toString();
    }

    public static Integer toInt(Object value) {
        Long result = toLong(value);
        // intValue keeps only the low 32 bits, so a long beyond int range wraps.
        return result != null ? result.intValue() : null;
    }

    public static Long toLong(Object value) {
        if (isNull(value)) {
            return null;
        }
        if (value instanceof Number) {
            // Numbers are truncated toward zero, e.g. 3.9 gives 3.
            return ((Number) value).longValue();
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            // Text that is not a whole number is tried as a float and truncated, so "3.7" gives 3
            // and "abc" gives null.
            Float f = toFloat(value.toString());
            return f != null ? (long) f.floatValue() : null;
        }
    }

    public static long toLong(Object value, long defaultValue) {
        Long result = toLong(value);
        return result != null ? result : defaultValue;
    }

    public static Float toFloat(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Float.valueOf also accepts forms such as "1e3" and "NaN".
            return Float.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Float toFloat(String value, float defaultValue) {
        Float result = toFloat(value);
        return result != null ? result : defaultValue;
    }

    /**
     * A Boolean, or the text "true"/"false" in any case; null otherwise
     */
    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String
                && (((String) value).equalsIgnoreCase("true") || ((String) value).equalsIgnoreCase("false"))) {
            return Boolean.valueOf((String) value);
        }
        return null;
    }

    public static boolean toBoolean(Object value, boolean defaultValue) {
        Boolean result = toBoolean(value);
        return result != null ? result : defaultValue;
    }

    /**
     * The map itself, or an empty map for anything else
     */
    public static Map<String, Object> toMap(Object value) {
        Map<String, Object> result = toNullableMap(value);
        // A fresh empty map on each call; writes to it reach nothing else.
        return result != null ? result : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toNullableMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /**
     * The list itself, with its elements unconverted, or an empty list for anything else
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(Object value) {
        return value instanceof List ? (List<T>) value : new ArrayList<T>();
    }
}
