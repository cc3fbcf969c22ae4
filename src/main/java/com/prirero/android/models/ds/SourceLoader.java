/*
 * Picks and runs a loader for a data source. forDataSource returns a JavaScript-backed loader when
 * a script path is set, and otherwise an inline loader over the source's embedded rows. Callers
 * ask either for plain rows through loadSource or for one Jackson-mapped object through
 * loadTypedSource, and the inline loader delivers both on the main thread.
 * withAdditionalRenderMapping renders string params and rebuilds through forDataSource, so the
 * loader kind is chosen again. parseRawResponse turns a raw value, possibly holding Rhino
 * wrappers, into a list of row maps.
 */
package com.prirero.android.models.ds;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;

import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the rows a data source describes and hands them to a consumer.
 */
public abstract class SourceLoader {

    protected final DataSource mDataSource;
    /**
     * This may be null; when set, it only labels error messages in fillDetails.
     */
    protected final String mId;

    public SourceLoader(DataSource dataSource) {
        this(dataSource, null);
    }

    SourceLoader(DataSource dataSource, String id) {
        mDataSource = dataSource;
        mId = id;
    }

    /**
     * An app script source when the data source names a script, otherwise its inline "source"
     * list (no data source gives no rows).
     */
    public static SourceLoader forDataSource(DataSource dataSource, String id) {
        // A script path takes precedence over any inline source.
        if (dataSource != null && dataSource.getJsPath() != null) {
            return new JavaScriptSourceLoader(dataSource);
        }
        // This path is also taken for a null data source, which the inline loader treats as an
        // empty list.
        return new InlineSourceLoader(dataSource, id);
    }

    public abstract void loadSource(SourceConsumer sourceConsumer);

    public abstract <T> void loadTypedSource(TypeReference<? extends T> typeReference, TypedSourceConsumer<T> sourceConsumer);

    /**
     * A loader whose string parameters are rendered as Mustache templates with the default render
     * values plus the given ones.
     */
    public SourceLoader withAdditionalRenderMapping(Map<String, Object> renderMapping) {
        // With nothing to render, the same instance is returned rather than a new loader.
        if (mDataSource == null || mDataSource.getParams() == null) {
            return this;
        }
        RenderValues rv = new RenderValues(renderMapping);
        Map<String, Object> params = new LinkedHashMap<>();
        // Non-string params such as numbers or nested maps pass through unrendered, and
        // LinkedHashMap keeps the params in their original order.
        for (Map.Entry<String, Object> param : mDataSource.getParams().entrySet()) {
            Object value = param.getValue();
            params.put(param.getKey(), value instanceof String ? MustacheHelper.execute((String) value, rv) : value);
        }
        // The new loader comes from forDataSource, so a script path still yields a JavaScript
        // loader, and the id is carried over.
        return forDataSource(mDataSource.withParams(params), mId);
    }

    /**
     * Turns a script result (a JS array of objects, or one object) into plain Java rows.
     */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> parseRawResponse(Object raw) {
        // The value is converted to plain Java first. For example, a JS array of {a:1}, 5 and
        // {b:2} gives two rows with the 5 dropped, a single object gives one row, and anything
        // else gives an empty list.
        Object result = toJava(raw);
        List<Map<String, Object>> rows = new ArrayList<>();
        if (result instanceof List) {
            for (Object row : (List<Object>) result) {
                if (row instanceof Map) {
                    rows.add((Map<String, Object>) row);
                }
            }
        } else if (result instanceof Map) {
            rows.add((Map<String, Object>) result);
        }
        return rows;
    }

    /**
     * This is a recursive deep copy. Rhino Wrappers are unwrapped, Rhino objects and arrays are
     * copied through their Map and List views, CharSequences become Strings, and Undefined becomes
     * null. All other values are returned unchanged.
     */
    private static Object toJava(Object value) {
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are stringified, so a numeric key 0 becomes "0".
                map.put(String.valueOf(entry.getKey()), toJava(entry.getValue()));
            }
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(toJava(item));
            }
            return list;
        } else if (value instanceof CharSequence) {
            return value.toString();
        } else if (value instanceof Undefined) {
            // An undefined property value stays in its map as a null entry.
            return null;
        }
        return value;
    }

    protected Throwable fillDetails(Throwable t) {
        // With id "news", for example, the message is "Unable to load data source news " followed
        // by the data source's toString.
        return new Exception("Unable to load data source " + (mId != null ? mId + " " : "") + mDataSource, t);
    }

    /**
     * Rows given inline in the data source's "source"; delivered on the UI thread.
     */
    private static class InlineSourceLoader extends SourceLoader {
        /**
         * One main-looper handler is shared by every inline loader. getMainLooper works from any
         * thread, so creating it is not tied to the UI thread.
         */
        private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

        InlineSourceLoader(DataSource dataSource, String id) {
            super(dataSource, id);
        }

        /**
         * A missing data source or source yields an empty list, so loadSource delivers no rows.
         */
        private Object getSource() {
            return mDataSource != null && mDataSource.getSource() != null
                    ? mDataSource.getSource() : Collections.emptyList();
        }

        @Override
        public void loadSource(final SourceConsumer sourceConsumer) {
            // Parsing happens on the calling thread, and only the delivery is posted. The consumer
            // therefore runs later on the main thread, even when called from there.
            final List<Map<String, Object>> rows = parseRawResponse(getSource());
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    sourceConsumer.handleSource(rows);
                }
            });
        }

        @Override
        public <T> void loadTypedSource(final TypeReference<? extends T> typeReference, final TypedSourceConsumer<T> sourceConsumer) {
            // Conversion itself runs inside the posted runnable, so its result and its errors both
            // reach the consumer on the main thread.
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Jackson signals a shape mismatch with IllegalArgumentException. For
                        // example, the empty-list fallback cannot become a LazyBlockInfo object,
                        // so the consumer gets an error instead.
                        T typedSource = ObjectMapperFactory.getObjectMapper().convertValue(getSource(), typeReference);
                        sourceConsumer.handleTypedSource(typedSource);
                    } catch (IllegalArgumentException iae) {
                        sourceConsumer.handleError(fillDetails(iae));
                    }
                }
            });
        }
    }
}
