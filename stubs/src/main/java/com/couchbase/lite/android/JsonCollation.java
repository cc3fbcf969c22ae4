// Stands in for the native JSON, JSON_ASCII and JSON_RAW SQLite collations of couchbase-lite-android.
package com.couchbase.lite.android;

import com.couchbase.lite.storage.SQLiteJsonCollator;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.sqlite.Collation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Compares JSON texts in CouchDB's order: null, false, true, numbers, strings, arrays, objects. */
class JsonCollation extends Collation {
    static final int UNICODE = 0;
    static final int ASCII = 1;
    static final int RAW = 2;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Raw order by the index above: numbers, false, null, true, objects, arrays, strings. */
    private static final int[] RAW_ORDER = {2, 1, 3, 0, 6, 5, 4};
    private final int mMode;

    JsonCollation(int mode) {
        mMode = mode;
    }

    @Override
    protected int xCompare(String json1, String json2) {
        try {
            return compare(MAPPER.readValue(json1, Object.class), MAPPER.readValue(json2, Object.class));
        } catch (IOException e) {
            return json1.compareTo(json2);
        }
    }

    private int order(Object value) {
        int order = value == null ? 0 : value instanceof Boolean ? ((Boolean) value ? 2 : 1)
                : value instanceof Number ? 3 : value instanceof String ? 4 : value instanceof List ? 5 : 6;
        return mMode == RAW ? RAW_ORDER[order] : order;
    }

    private int compare(Object value1, Object value2) {
        int result = Integer.compare(order(value1), order(value2));
        if (result != 0 || value1 == null || value1 instanceof Boolean) {
            return result;
        }
        if (value1 instanceof Number) {
            return Double.compare(((Number) value1).doubleValue(), ((Number) value2).doubleValue());
        }
        if (value1 instanceof String) {
            return mMode == UNICODE ? SQLiteJsonCollator.compareStringsUnicode((String) value1, (String) value2)
                    : ((String) value1).compareTo((String) value2);
        }
        // Arrays item by item, objects key, value, key, value... in their order; the shorter one first.
        Iterator<?> items1 = items(value1).iterator();
        Iterator<?> items2 = items(value2).iterator();
        while (items1.hasNext() && items2.hasNext()) {
            result = compare(items1.next(), items2.next());
            if (result != 0) {
                return result;
            }
        }
        return Boolean.compare(items1.hasNext(), items2.hasNext());
    }

    private static List<?> items(Object value) {
        if (value instanceof List) {
            return (List<?>) value;
        }
        List<Object> items = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            items.add(entry.getKey());
            items.add(entry.getValue());
        }
        return items;
    }
}
