/*
 * Turns raw row maps of a list into precomputed row info for rendering, working the rows in
 * parallel on a short-lived thread pool. Each row becomes a task that picks a row inflater from
 * the nav document and stores its result under the row's index in a concurrent sorted map. The
 * background thread waits up to thirty seconds for the pool, then returns the stored pairs in
 * input order. Rows that are skipped or unfinished are left out, so the result can be shorter than
 * the input.
 */
package com.prirero.android.tasks;

import android.util.Pair;

import com.couchbase.lite.util.Log;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Pre-calculates the info of the list rows in parallel.
 */
public class PreCalculateFields extends AsyncTask<Void, Void, List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>>> {

    protected static final String TAG = PreCalculateFields.class.getSimpleName();

    /**
     * Input rows; their list positions become the map keys that fix the output order.
     */
    private final List<Map<String, Object>> rowsRawData;
    private final NavDocument mNavDoc;
    /**
     * Timing marks, set only while database logging is enabled.
     */
    private DateTime start = null;
    private DateTime end = null;

    public PreCalculateFields(final NavDocument navDoc, final List<Map<String, Object>> rowsData) {
        this.rowsRawData = rowsData;
        this.mNavDoc = navDoc;
    }

    @Override
    protected List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> doInBackground(final Void... params) throws Exception {
        // do not spawn thread if size is 0
        if (rowsRawData.size() == 0) {
            // Also guards the pool size below: a fixed thread pool of zero threads is rejected
            // with IllegalArgumentException.
            return Collections.emptyList();
        }

        if (PrireRoLog.isShowDbLogs()) {
            start = DateTime.now();
        }

        // Use index as key to have an ordered map
        final NavigableMap<Integer, Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> rowsData = new ConcurrentSkipListMap<>();

        final int coresNum = Runtime.getRuntime().availableProcessors();
        // At most one thread per row and per core. Example: 8 cores and 3 rows give 3 threads.
        final ExecutorService executorRowsData = Executors.newFixedThreadPool(Math.min(coresNum, rowsRawData.size()));

        for (int i = 0; i < rowsRawData.size(); i++) {
            final int index = i;
            final Map<String, Object> map = rowsRawData.get(i);
            executorRowsData.execute(new Runnable() {
                @Override
                public void run() {
                    // Once shutdownNow interrupts the pool, a worker that sees the flag skips its
                    // row instead of computing it.
                    if (Thread.interrupted()) {
                        PrireRoLog.w(TAG, String.format("AsyncTask is cancelled/interrupted => inner executorRowsData is forced to halt. Skip processing of row (%s): %s", index, String.valueOf(map)));
                        return;
                    }

                    final RenderValues rv = new RenderValues(map);
                    final BaseRowInflater rowInflater;
                    // Inflater choice: an explicit row render type first. Otherwise the render map
                    // entry for the row's agenda_type, whose navtype names the render type.
                    // Otherwise the row renderer of the comments' repliers nav document. If none
                    // apply, the row is dropped.
                    if (mNavDoc.getRowRenderType() != null) {
                        rowInflater = mNavDoc.getRowRenderType().getInflater(mNavDoc);
                        rowInflater.setNavDoc(mNavDoc);
                    } else if (mNavDoc.getRender() != null) {
                        final String rowInflaterName = CouchTyper.toString(CouchTyper.toMap(mNavDoc.getRender().get(map.get("agenda_type"))).get("navtype"));
                        rowInflater = NavFragment.RowRenderType.fromString(rowInflaterName).getInflater(mNavDoc);
                        rowInflater.setNavDoc(mNavDoc);
                    } else if (mNavDoc.getComments() != null) {
                        // Comments use the row renderer of their repliers nav doc
                        try {
                            final ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
                            final Map<String, Object> repliers = (Map<String, Object>) mNavDoc.getComments().get("repliers");
                            final NavDocument repliersNavDoc = mapper.convertValue(repliers, NavDocument.class);
                            // The inflater is built from the repliers document, and setNavDoc is
                            // not called in this branch.
                            rowInflater = repliersNavDoc.getRowRenderType().getInflater(repliersNavDoc);
                        } catch (Exception e){
                            //Ignore any exceptions during the deserialization
                            return;
                        }
                    } else {
                        return;
                    }

                    // Only rows that reach this point are stored; an exception thrown here stays
                    // on the worker thread and the row is missing from the result.
                    final BaseRowInflater.BaseRowInfo baseRowInfo = rowInflater.preCalculateRow(rv);

                    // compute info and add it to map
                    rowsData.put(index, new Pair<>(baseRowInfo, map));
                }
            });
        }

        try {
            executorRowsData.shutdown();
            // Waits at most 30 seconds; rows still running or queued after that are cut off by
            // shutdownNow in the finally block and do not appear.
            executorRowsData.awaitTermination(30, TimeUnit.SECONDS);

        } catch (InterruptedException e) {
            PrireRoLog.w(TAG, "Unable to pre-calculate all rows' date. Task is cancelled or executor is shutdown.", e);
        } finally {
            executorRowsData.shutdownNow();
        }

        if (PrireRoLog.isShowDbLogs()) {
            end = DateTime.now();
            Duration duration = new Duration(start, end);
            Log.v(PreCalculateFields.class.getSimpleName(), "Precalculate info took " + duration.getMillis() + " ms");
        }

        // The skip-list map iterates keys in ascending order, so rows keep their input order even
        // though they finish in any order.
        return new ArrayList<>(rowsData.values());
    }
}
