/*
 * Warms up the view indexes of the active event's local database. It lists every design document,
 * then sends each view that is not skipped a request that makes the database build its index.
 * Design documents or views with fp_skip_precalculation set to true are skipped. A failure on a
 * single view is logged and the loop moves on, while a failure to list the design documents throws
 * out of doInBackground. After each design document, progress is published as the processed count,
 * the total and a percentage that runs from 80 to 100.
 */
package com.prirero.android.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The Integer progress type carries three values per update: design documents processed, design
 * documents in total, and the overall percentage.
 */
public class IndexAllViewsTask extends AsyncTask<Void, Integer, Void> {
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = IndexAllViewsTask.class.getSimpleName();

    /**
     * Share of the 0–100 progress scale that this task's view calculation covers.
     */
    private final int CALCULATION_TIME_VALUE = 20;
    /**
     * Offset from the start of the scale, so this task's progress values begin at 80.
     */
    private final long DOCS_LOADING_MAX_VALUE = 80;
    private static final long PROGRESSBAR_MAX_VALUE = 100;

    public IndexAllViewsTask() {

    }

    @Override
    protected Void doInBackground(Void... params) throws IOException, IllegalStateException {
        preCalculateViews();

        return null;
    }

    protected void preCalculateViews() throws IOException, IllegalStateException {

        PrireRoEvent event = mApp.getActiveEvent();
        if (event == null) {
            throw new IllegalStateException("No event active!");
        }

        PrireRoDatabase db = event.getDeviceDatabase();
        String localDatabaseUrl = PrireRoApi.getEventLocalDatabaseUrl(event);

        // The key range covers ids from "_design/" up to "_design0"; since '0' follows '/' in
        // ASCII, this selects only ids that start with "_design/". include_docs returns each
        // document's body along with its views.
        String allViews = localDatabaseUrl + "/_all_docs?startkey=\"_design/\"&endkey=\"_design0\"&include_docs=true";
        String response = db.getRequestLocal(UrlBuilder.fromUrl(new URL(allViews)), "GET", null, null).getResponseBody().getJSONString();
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        Map<String, Object> resp = mapper.readValue(response, Map.class);
        List<Map<String, Object>> designDocuments = (List<Map<String, Object>>) resp.get("rows");

        // With no design documents the loop is skipped, and the final update after the loop still
        // reports 100.
        int viewsToProcessNumber = designDocuments.size();
        int processedViewNumber = 0;
        for (Map<String, Object> designDoc : designDocuments) {
            // Published before the document is processed, so the first value is 80. With 2 of 4
            // done: 20 * 2 / 4 + 80 = 90. The float cast prevents integer division, which would
            // truncate 2 / 4 to 0.
            publishProgress(processedViewNumber, viewsToProcessNumber, ((int) (CALCULATION_TIME_VALUE * (float) processedViewNumber / viewsToProcessNumber + DOCS_LOADING_MAX_VALUE)));
            processedViewNumber++;
            Map<String, Object> doc = (Map<String, Object>) designDoc.get("doc");
            // A missing or unrecognised flag defaults to false, so the design document is indexed.
            boolean skipDdoc = CouchTyper.toBoolean(doc.get("fp_skip_precalculation"), false);
            if (skipDdoc) {
                PrireRoLog.v(TAG, "View calculation - skip ddoc: " + designDoc.get("id"));
            } else {
                PrireRoLog.v(TAG, "View calculation - need to precalculate views for  ddoc: " + designDoc.get("id"));
                Map<String, Object> views = (Map<String, Object>) doc.get("views");
                // Design documents without a views object publish progress but send no requests.
                if (views != null) {
                    for (Map.Entry<String, Object> entry : views.entrySet()) {
                        // Catching per view keeps one bad view definition or failed request from
                        // stopping the remaining views and design documents.
                        try {
                            Map<String, Object> view = (Map<String, Object>) entry.getValue();
                            if (CouchTyper.toBoolean(view.get("fp_skip_precalculation"), false)) {
                                PrireRoLog.v(TAG, "View calculation - skip view: " + entry.getKey());
                                continue;
                            }
                            Date d1 = new Date();
                            PrireRoLog.v(TAG, "View calculation - precalculate view: " + entry.getKey());
                            // A HEAD request with limit=0 makes the database build the view index
                            String indexViewUrl = localDatabaseUrl + "/" + designDoc.get("id") + "/_view/" + entry.getKey() + "?limit=0";
                            int responseCode = db.getRequestLocal(UrlBuilder.fromUrl(new URL(indexViewUrl)), "HEAD", null, null).getResponseCode();

                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                Date d2 = new Date();
                                // Elapsed wall-clock time for the HEAD request, in milliseconds,
                                // which is how long the index build took.
                                PrireRoLog.v(TAG, "View calculation - view: " + entry.getKey() + " indexed in " + (d2.getTime() - d1.getTime()) + " ms");
                            } else {
                                PrireRoLog.v(TAG, "View calculation - failed to calculate: " + entry.getKey() + " view");
                            }
                        } catch (Exception ex) {
                            PrireRoLog.w(TAG, "Impossible to index the view " + designDoc.get("id") + "/" + entry.getKey());
                        }
                    }
                }
            }
            // Logged after every design document, so the count climbs 1, 2, … up to the total.
            PrireRoLog.d(TAG, "Total calculated views: " + processedViewNumber + " / " + viewsToProcessNumber);
        }
        // Final update after the loop: every design document is done, so 20 + 80 = 100, also when
        // there is none.
        publishProgress(processedViewNumber, viewsToProcessNumber, (int) (CALCULATION_TIME_VALUE + DOCS_LOADING_MAX_VALUE));
    }
}
